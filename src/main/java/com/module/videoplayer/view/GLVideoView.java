/*
 * Shows decoded video in a GLSurfaceView with one of two renderers, chosen by the type passed to
 * the constructor. For type 1002 a YuvRenderer draws, and a GLRenderThread started on attach is
 * given the FFmpeg player's frame interval; for any other type the inner TextureRenderer draws a
 * SurfaceTexture whose Surface goes to the listener from the main thread. The setters keep mirror,
 * scale, sphere mode, drag and rotation in fields; updateLayout sizes the view for flat video, and
 * updateRenderer copies the fields into the YuvRenderer and asks for a redraw. Detaching stops the
 * thread and releases the texture.
 */
package com.module.videoplayer.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import com.module.videoplayer.database.ShaderUtils;
import com.module.videoplayer.ffmpeg.FFMpegPlayer;
import com.module.videoplayer.listener.SurfaceListener;
import com.module.videoplayer.log.VideoUtils;
import com.module.videoplayer.render.YuvRenderer;
import com.module.videoplayer.thread.GLRenderThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The video view of both engines. Type 1001 (MediaPlayer) owns a SurfaceTexture, hands a Surface on
 * it to the listener once and draws its texture; type 1002 (FFmpeg) draws through YuvRenderer, asked
 * for a frame at the video frame rate while the view is attached. Flat video is sized, zoomed and
 * mirrored by the view itself; the sphere fills the display and is turned, zoomed and mirrored by
 * the renderer.
 */
public class GLVideoView extends GLSurfaceView {
    /**
     * Created only when the type is not 1002; null again after detach.
     */
    private SurfaceTexture surfaceTexture = null;
    private YuvRenderer yuvRenderer = null;
    /**
     * Used only with the YuvRenderer; null until attach and again after detach, so a later attach
     * starts a new thread.
     */
    private GLRenderThread renderThread = null;

    private boolean mirrored = false;
    private float scale = 1.0f;
    private boolean useSphere = false;
    /**
     * The horizontal drag in degrees, the vertical drag kept within ±50, and the rotation tag;
     * TextureRenderer reads them on the GL thread, and updateRenderer copies them to the
     * YuvRenderer.
     */
    private float angle = 0.0f;
    private float dragY = 0.0f;
    private float angleOffset = 0.0f;

    private float density = 1.0f;
    private int displayWidth = 0;
    private int displayHeight = 0;
    private int glWidth = 0;
    private int glHeight = 0;
    /**
     * The last touch position, so each move adds only the distance since the previous event.
     */
    private float touchX;
    private float touchY;

    public GLVideoView(Context context, final SurfaceListener listener, int type) {
        super(context);
        // Must come before setRenderer, which fixes the EGL context setup.
        setEGLContextClientVersion(2);
        if (type == 1002) {
            yuvRenderer = new YuvRenderer(context);
            setRenderer(yuvRenderer);
        } else {
            // Detached mode: frames can be queued at once, the GL thread attaches the texture
            // when it runs.
            surfaceTexture = new SurfaceTexture(false);
            setRenderer(new TextureRenderer());
            // Handed on from the main thread, so the player starts even where no GL thread runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && surfaceTexture != null) {
                        listener.onSurfaceReady(new Surface(surfaceTexture));
                    }
                }
            });
        }
        // Set after setRenderer, as GLSurfaceView requires; a frame is drawn only when
        // requestRender is called, as onFrameAvailable and updateRenderer do.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (yuvRenderer != null && renderThread == null) {
            FFMpegPlayer player = FFMpegPlayer.getInstance();
            double frameRate = player.getFrameRate();
            // The frame interval in ms: 25 fps gives 1000 / 25 = 40, and 29.97 gives 33 after the
            // cast; a rate of 0 or less falls back to 40.
            renderThread = new GLRenderThread(player, this, frameRate > 0 ? (int) (1000 / frameRate) : 40);
            renderThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (renderThread != null) {
            renderThread.stopRunning();
            renderThread = null;
        }
        // The GL thread has exited after this, so the texture is no longer drawn.
        super.onDetachedFromWindow();
        if (surfaceTexture != null) {
            // Nulling it also makes the posted handoff in the constructor skip, if that has not
            // run yet.
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    public void setMirror(boolean mirror) {
        mirrored = mirror;
        // Flat video is mirrored by flipping the view's X scale and the sphere by the model
        // matrix, so both updates are needed.
        updateLayout();
        updateRenderer();
    }

    /**
     * The rotation tag turns the sphere's starting direction. Flat frames come upright from the
     * engines (MediaPlayer applies the tag through the texture transform).
     */
    public void setRotate(float rotation) {
        angleOffset = rotation;
        updateRenderer();
    }

    public void setScaleFactor(float scaleFactor) {
        scale = scaleFactor;
        updateLayout();
        updateRenderer();
    }

    public void setGLSphere(boolean sphere) {
        useSphere = sphere;
        updateLayout();
        updateRenderer();
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
        updateLayout();
    }

    public void setGLSize(int width, int height) {
        glWidth = width;
        glHeight = height;
        updateLayout();
    }

    /**
     * One finger turns the sphere: a horizontal drag of one dp turns it 0.2 degrees, a vertical
     * drag tilts it (the renderers clamp the tilt).
     */
    public void handleTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            angle += (event.getX() - touchX) / density * 0.2f;
            // Example with density 2: a drag of 100 px to the right adds 100 / 2 * 0.2 = 10
            // degrees; a drag of 600 px down would add 60, but dragY stops at 50.
            dragY = Math.max(-50.0f, Math.min(50.0f, dragY + (event.getY() - touchY) / density * 0.2f));
            updateRenderer();
        }
        // Stored for every action, so ACTION_DOWN sets the start point and the first move measures
        // from it.
        touchX = event.getX();
        touchY = event.getY();
    }

    private void updateRenderer() {
        if (yuvRenderer != null) {
            yuvRenderer.mirrored = mirrored;
            yuvRenderer.scale = scale;
            yuvRenderer.useSphere = useSphere;
            yuvRenderer.angle = angle;
            yuvRenderer.dragY = dragY;
            yuvRenderer.angleOffset = angleOffset;
        }
        // Called on both paths: TextureRenderer reads the outer fields directly, so a redraw is
        // all it needs.
        requestRender();
    }

    private void updateLayout() {
        // Set before the layout-params check, so mirroring takes effect even before the view is in
        // a layout.
        setScaleX(!useSphere && mirrored ? -1.0f : 1.0f);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Null until the view is added to a layout; any later setter runs this again.
        if (params == null) {
            return;
        }
        if (useSphere && displayWidth > 0 && displayHeight > 0) {
            params.width = displayWidth;
            params.height = displayHeight;
        } else if (!useSphere && glWidth > 0 && glHeight > 0) {
            // Example: a 1280×720 GL size at scale 1.5 gives 1920×1080; the cast drops fractions.
            params.width = (int) (glWidth * scale);
            params.height = (int) (glHeight * scale);
        } else {
            // Used while the sizes needed are still zero, so the view fills its parent until they
            // are set.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        setLayoutParams(params);
    }

    private static FloatBuffer toFloatBuffer(float[] values) {
        // Four bytes per float, in native order as GL reads client arrays; position 0 makes GL
        // start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Draws the external texture MediaPlayer renders into, on a full-screen quad or inside a
     * sphere, with the same view math as YuvRenderer. Runs on the GL thread.
     */
    private class TextureRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
        private final String vertexShaderCode =
                "uniform mat4 u_mvp_matrix;\n"
                + "uniform mat4 u_st_matrix;\n"
                + "attribute vec4 a_position;\n"
                + "attribute vec4 a_texture_coord;\n"
                + "varying vec2 v_texture_coord;\n"
                + "void main() {\n"
                + "\tgl_Position = u_mvp_matrix * a_position;\n"
                + "\tv_texture_coord = (u_st_matrix * a_texture_coord).xy;\n"
                + "}\n";
        private final String fragmentShaderCode =
                "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\n"
                + "uniform samplerExternalOES u_texture;\n"
                + "varying vec2 v_texture_coord;\n"
                + "void main() {\n"
                + "\tgl_FragColor = texture2D(u_texture, v_texture_coord);\n"
                + "}\n";

        /**
         * 39 bands each way give 40 × 40 = 1600 vertices and 39 × 39 × 2 = 3042 triangles, or 9126
         * indices, all within short range.
         */
        private static final int BANDS = 39;

        // Upper left, lower left, lower right, upper right; texture coordinates start at the
        // lower left, as the texture transform expects.
        private final FloatBuffer quadVertexBuffer = toFloatBuffer(new float[]{
                -1.0f, 1.0f, 0.0f, -1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f});
        private final FloatBuffer quadTexBuffer = toFloatBuffer(new float[]{
                0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f});
        private FloatBuffer sphereVertexBuffer;
        private FloatBuffer sphereTexBuffer;
        private ShortBuffer sphereIndexBuffer;

        private int program;
        private int positionHandle;
        private int texCoordHandle;
        private int mvpMatrixHandle;
        private int stMatrixHandle;
        private int[] textureId = new int[1];
        private boolean frameAvailable = false;

        private float[] stMatrix = new float[16];
        private float[] mvpMatrix = new float[16];
        private float[] viewMatrix = new float[16];
        private float[] modelMatrix = new float[16];
        private float[] scaleMatrix = new float[16];
        private float[] projectionMatrix = new float[16];

        TextureRenderer() {
            // Each ring repeats its first vertex at lon = BANDS with the texture coordinate 0
            // instead of 1, so the image seam closes without wrapping.
            float[] vertices = new float[(BANDS + 1) * (BANDS + 1) * 3];
            float[] texCoords = new float[(BANDS + 1) * (BANDS + 1) * 2];
            short[] indices = new short[BANDS * BANDS * 6];
            int v = 0, t = 0, i = 0;
            for (int lat = 0; lat <= BANDS; lat++) {
                double theta = lat * Math.PI / BANDS;
                for (int lon = 0; lon <= BANDS; lon++) {
                    double phi = lon * 2 * Math.PI / BANDS;
                    vertices[v++] = (float) (Math.cos(phi) * Math.sin(theta));
                    vertices[v++] = (float) Math.cos(theta);
                    vertices[v++] = (float) (Math.sin(phi) * Math.sin(theta));
                    // Both coordinates run from 1 down to 0, so lat 0, the top pole (y = cos 0 =
                    // 1), samples the upper edge of a texture whose origin is lower left.
                    texCoords[t++] = 1.0f - (float) lon / BANDS;
                    texCoords[t++] = 1.0f - (float) lat / BANDS;
                    if (lat < BANDS && lon < BANDS) {
                        // Two triangles per cell between ring lat and ring lat + 1: for lat 0 and
                        // lon 0 they use vertices 40, 0, 41 and 0, 1, 41.
                        int first = lat * (BANDS + 1) + lon;
                        int second = first + BANDS + 1;
                        indices[i++] = (short) second;
                        indices[i++] = (short) first;
                        indices[i++] = (short) (second + 1);
                        indices[i++] = (short) first;
                        indices[i++] = (short) (first + 1);
                        indices[i++] = (short) (second + 1);
                    }
                }
            }
            sphereVertexBuffer = toFloatBuffer(vertices);
            sphereTexBuffer = toFloatBuffer(texCoords);
            sphereIndexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            sphereIndexBuffer.put(indices).position(0);

            Matrix.setIdentityM(stMatrix, 0);
            // Registered at construction, so frames that arrive before the GL context exists still
            // set the flag for the first draw.
            surfaceTexture.setOnFrameAvailableListener(this);
        }

        @Override
        public synchronized void onFrameAvailable(SurfaceTexture texture) {
            frameAvailable = true;
            requestRender();
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            program = ShaderUtils.createProgram(vertexShaderCode, fragmentShaderCode);
            positionHandle = GLES20.glGetAttribLocation(program, "a_position");
            texCoordHandle = GLES20.glGetAttribLocation(program, "a_texture_coord");
            mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_mvp_matrix");
            stMatrixHandle = GLES20.glGetUniformLocation(program, "u_st_matrix");

            GLES20.glGenTextures(1, textureId, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId[0]);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            try {
                // Binds the texture name made above to the detached SurfaceTexture; an exception
                // is logged and drawing goes on.
                surfaceTexture.attachToGLContext(textureId[0]);
            } catch (Exception e) {
                VideoUtils.logError("[GLVideoView][attachToGLContext] Exception = " + e);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            // The projection is used only for the sphere; the flat quad is drawn with the identity
            // MVP.
            Matrix.perspectiveM(projectionMatrix, 0, -45f, (float) width / height, 0.1f, 10f);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            synchronized (this) {
                if (frameAvailable) {
                    // Latches the newest queued image and its transform, which the vertex shader
                    // then applies to the texture coordinates.
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(stMatrix);
                    frameAvailable = false;
                }
            }

            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glUseProgram(program);

            // Identity for flat video, so the quad covers the whole viewport; the view's own size
            // and X scale do the zoom and the mirror.
            Matrix.setIdentityM(mvpMatrix, 0);
            FloatBuffer vertices = quadVertexBuffer;
            FloatBuffer texCoords = quadTexBuffer;
            if (useSphere) {
                vertices = sphereVertexBuffer;
                texCoords = sphereTexBuffer;

                // The ±50 drag clamp maps onto the full ±0.5 tilt here: a dragY of 30 gives 0.3.
                float tilt = Math.max(-0.5f, Math.min(0.5f, dragY * 0.01f));
                // The camera sits at z = -0.5, inside the unit sphere, looking toward the point at
                // height tilt on the axis.
                Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, -0.5f, 0f, tilt, 0f, 0f, 1.0f, 0f);
                Matrix.setIdentityM(modelMatrix, 0);
                // Example: angle 0 and offset 0 give a turn of -90 degrees, and dragging angle to
                // 30 gives -60; Java's % keeps the sign, so a large negative sum stays negative.
                Matrix.rotateM(modelMatrix, 0, -((-angle + 90f + angleOffset) % 360), 0, 1, 0);
                Matrix.setIdentityM(scaleMatrix, 0);
                scaleMatrix[0] = mirrored ? -scale : scale;
                scaleMatrix[5] = scale;
                // X carries the mirror sign and Z is always negated; scale zooms all three axes
                // alike.
                scaleMatrix[10] = -scale;
                Matrix.multiplyMM(modelMatrix, 0, modelMatrix, 0, scaleMatrix, 0);
                Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
                // The order is projection × view × model, so the model transform acts on the
                // vertices first.
                Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
            }

            // The strides are 12 and 8 bytes: three and two floats per vertex.
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertices);
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoords);
            GLES20.glEnableVertexAttribArray(texCoordHandle);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId[0]);
            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);

            if (useSphere) {
                // Draws the 9126 sphere indices; the flat quad instead draws its four vertices as
                // a fan.
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, BANDS * BANDS * 6, GLES20.GL_UNSIGNED_SHORT, sphereIndexBuffer);
            } else {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
            }
        }
    }
}
