/*
 * Draws decoded video frames with OpenGL ES 2.0, either flat on a full-screen quad or on the
 * inside of a sphere that the camera looks around. The three planes of each frame are uploaded
 * from FFMpegPlayer into three one-channel textures, and the fragment shader turns them into RGB.
 * The GLSurfaceView callbacks run in the usual order: onSurfaceCreated builds the program and
 * textures, onSurfaceChanged sets the projection, and onDrawFrame pulls the next frame and draws.
 * Texture sizes are read from the player once, in the constructor, so every later upload assumes
 * that same frame size.
 */
package com.module.videoplayer.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.module.videoplayer.ffmpeg.FFMpegPlayer;
import com.module.videoplayer.log.VideoUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class YuvRenderer implements GLSurfaceView.Renderer {
	/**
	 * Passes positions through u_mvp_matrix, and texture coordinates through u_uv_matrix; the uv
	 * matrix stays identity here, so coordinates pass unchanged.
	 */
	private final String vertexShaderCode =
		"uniform mat4 u_mvp_matrix;\n"
		+ "uniform mat4 u_uv_matrix;\n"
		+ "attribute vec4 a_position;\n"
		+ "attribute vec4 a_texture_coord;\n"
		+ "varying vec2 v_texture_coord;\n"
		+ "void main()\n"
		+ "{\n"
		+ "\tgl_Position = u_mvp_matrix * a_position;\n"
		+ "\tv_texture_coord = (u_uv_matrix * a_texture_coord).xy;\n"
		+ "}\n";
	/**
	 * Each sampler reads a GL_LUMINANCE texture, so the plane byte arrives in .r. Luma is offset
	 * and rescaled, chroma is centred on zero by subtracting 0.5, and the three are mixed into
	 * RGB.
	 */
	private final String fragmentShaderCode =
		"uniform sampler2D u_ytex_sampler;\n"
		+ "uniform sampler2D u_utex_sampler;\n"
		+ "uniform sampler2D u_vtex_sampler;\n"
		+ "varying mediump vec2 v_texture_coord;\n"
		+ "void main()\n"
		+ "{\n"
		+ "\tmediump float y = texture2D(u_ytex_sampler, v_texture_coord).r;\n"
		+ "\tmediump float u = texture2D(u_utex_sampler, v_texture_coord).r;\n"
		+ "\tmediump float v = texture2D(u_vtex_sampler, v_texture_coord).r;\n"
		+ "\ty = 1.1643 * (y - 0.0625);\n"
		+ "\tu = u - 0.5;\n"
		+ "\tv = v - 0.5;\n"
		+ "\tmediump float r = y + 1.5958 * v;\n"
		+ "\tmediump float g = y - 0.39173 * u - 0.81290 * v;\n"
		+ "\tmediump float b = y + 2.017 * u;\n"
		+ "\tgl_FragColor = vec4(r, g, b, 1.0);\n"
		+ "}\n";

	private int program;
	private int positionHandle;
	private int texCoordHandle;
	private int mvpMatrixHandle;
	private int uvMatrixHandle;

	private FloatBuffer quadVertexBuffer;
	private FloatBuffer quadTexBuffer;
	private ShortBuffer quadIndexBuffer;

	private FloatBuffer sphereVertexBuffer;
	private FloatBuffer sphereTexBuffer;
	private ShortBuffer sphereIndexBuffer;

	// 3 terms per vertex, upper left -> lower left -> lower right -> upper right
	private final float[] quadVertices = {
		-1.0f, 1.0f, 0.0f,
		-1.0f, -1.0f, 0.0f,
		1.0f, -1.0f, 0.0f,
		1.0f, 1.0f, 0.0f
	};
	/**
	 * Drawn as a triangle fan, so these four corners form two triangles covering the viewport.
	 */
	private short[] quadIndices = {
			0, 1, 2, 3
	};
	// 2 terms per coordinate
	private final float[] quadTexCoords = {
		0.0f, 0.0f,
		0.0f, 1.0f,
		1.0f, 1.0f,
		1.0f, 0.0f
	};
	/**
	 * Working copy of quadVertices; its buffer is built from this array.
	 */
	private float[] quadCoords = new float[12];
	/**
	 * Filled in onSurfaceCreated: index 0 holds Y, 1 holds U, 2 holds V, each bound on the unit at
	 * the same index of textureUnits.
	 */
	private int textureIds[] = new int[3];

	private final int textureUnits[] = {
		GLES20.GL_TEXTURE0,
		GLES20.GL_TEXTURE1,
		GLES20.GL_TEXTURE2,
	};

	private float[] viewMatrix = new float[16];
	private float[] modelMatrix = new float[16];
	private float[] scaleMatrix = new float[16];
	private float[] mvpMatrix = new float[16];
	private float[] tempMatrix = new float[16];
	private float[] uvMatrix = new float[16];
	private float[] projectionMatrix = new float[16];

	/**
	 * Frame source; updateFrame refreshes the static plane arrays read in onDrawFrame.
	 */
	private FFMpegPlayer player = null;
	private int frameWidth;
	private int frameHeight;

	/**
	 * Public and volatile, so a write from another thread is seen by the draw thread; used only in
	 * sphere mode.
	 */
	public volatile float scale = 1.0f;
	public boolean mirrored = false;

	private float spare = 0.0f;

	private int uTexHandle, yTexHandle, vTexHandle;

	public boolean useSphere = false;

	/**
	 * Set by buildSphere; the number of sphere indices drawn per frame.
	 */
	private int indexCount;

	private float[] sphereVertices;

	private float[] sphereTexCoords;

	private short[] sphereIndices;

	private float tilt = 0.0f;

	public float angleOffset = 0.0f;
	
	public float dragX = 0.0f;
	
	/**
	 * In degrees; turns the sphere about the Y axis, together with angleOffset.
	 */
	public volatile float angle = 0.0f;
	
	public volatile float dragY = 0.0f;


	/**
	 * Must run before the GL surface exists: it takes the frame size used for every texture
	 * allocation and upload, and builds the vertex buffers once.
	 */
	public YuvRenderer(Context context)
	{
		player = FFMpegPlayer.getInstance();
		frameWidth = player.getFrameWidth();
		frameHeight = player.getFrameHeight();

		for (int i = 0; i < 12; ++i) {
			quadCoords[i] = quadVertices[i];
		}

		quadVertexBuffer = toFloatBuffer(quadCoords);
		quadTexBuffer = toFloatBuffer(quadTexCoords);
		quadIndexBuffer = toShortBuffer(quadIndices);

		// 39 bands each way gives 40 × 40 = 1600 vertices and 39 × 39 × 6 = 9126 indices, small
		// enough for short indices.
		buildSphere(1.0f, 39, 39);
		sphereVertexBuffer = toFloatBuffer(sphereVertices);
		sphereTexBuffer = toFloatBuffer(sphereTexCoords);
		sphereIndexBuffer = toShortBuffer(sphereIndices);

		Matrix.setIdentityM(mvpMatrix, 0);
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.setIdentityM(uvMatrix, 0);
		Matrix.setLookAtM(viewMatrix, 0, 0, 0, -0.5f, 0f, 0f, 0f, 0f, 1.0f, 0.0F);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Must come before the uploads below so they read the newest plane data.
		player.updateFrame();

		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glUseProgram(program);
		checkGlError("[onDrawFrame] [glUseProgram]");


		// Reset each frame, so the quad path draws with identity and fills the viewport in clip
		// space.
		Matrix.setIdentityM(mvpMatrix, 0);

		if (useSphere) {
			// The sphere is drawn as closed geometry, so depth testing keeps its nearer triangles
			// in front.
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			GLES20.glDepthFunc(GLES20.GL_LESS);
		

			sphereVertexBuffer.position(0);
			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, sphereVertexBuffer);
			checkGlError("[onDrawFrame] [glVertexAttribPointer] a_position");

			GLES20.glEnableVertexAttribArray(positionHandle);
			checkGlError("[onDrawFrame] [glEnableVertexAttribArray] a_position");

			sphereTexBuffer.position(0);
			GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, sphereTexBuffer);
			GLES20.glEnableVertexAttribArray(texCoordHandle);

			Matrix.setIdentityM(modelMatrix, 0);
			Matrix.setIdentityM(scaleMatrix, 0);

			// Clamped to ±0.5; for example dragY 30 and dragX 40 give 0.7, which is cut to 0.5.
			// The value becomes the Y of the look-at point.
			tilt = (dragY + dragX) * 0.01f;
			if (tilt > 0.5f) tilt = 0.5f;
			if (tilt < -0.5f) tilt = -0.5f;

			float eyeX = 0.0f;
			float eyeY = 0.0f;
			float eyeZ = -0.5f;

			float lookX = 0.0f;
			float lookY = tilt;
			float lookZ = 0.0f;

			float upX = 0.0f;
			float upY = 1.0f;
			float upZ = 0.0f;

			Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);

			// For example angle 30 with offset 0 gives -30 + 90 = 60. Java's % keeps the sign, so
			// angle 500 gives -410 % 360 = -50.
			float adjustedAngle = -angle;
			adjustedAngle += 90f;
			adjustedAngle += angleOffset;
			adjustedAngle = adjustedAngle % 360;
			
			
			Matrix.rotateM(modelMatrix, 0, -adjustedAngle, 0, 1, 0);

			// A negative X scale flips the image left to right; the Z scale is always negated.
			if (mirrored) {
				scaleMatrix[0] = -scale;
			} else {
				scaleMatrix[0] = scale;
			}
			scaleMatrix[5] = scale;
			scaleMatrix[10] = -scale;

			// A product never goes into one of its own operands, which multiplyMM leaves undefined.
			Matrix.multiplyMM(tempMatrix, 0, modelMatrix, 0, scaleMatrix, 0);
			// The product goes through tempMatrix and is copied back into modelMatrix, so model =
			// rotation × scale.
			System.arraycopy(tempMatrix, 0, modelMatrix, 0, 16);
			Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
			// projectionMatrix is set only in onSurfaceChanged, which GLSurfaceView calls before
			// the first draw.
			Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
		} else {
			quadVertexBuffer.position(0);
			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, quadVertexBuffer);
			checkGlError("[onDrawFrame] [glVertexAttribPointer] a_position");

			GLES20.glEnableVertexAttribArray(positionHandle);
			checkGlError("[onDrawFrame] [glEnableVertexAttribArray] a_position");

			quadTexBuffer.position(0);
			GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, quadTexBuffer);
			GLES20.glEnableVertexAttribArray(texCoordHandle);
		}

		// Y
		GLES20.glActiveTexture(textureUnits[0]);
		// Sub-image uploads reuse the storage made in onSurfaceCreated, so the plane sizes must
		// equal the sizes given there. onDrawFrame never binds textures: each unit keeps the
		// texture bound to it at creation.
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, frameWidth, frameHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
				FFMpegPlayer.yPlane);
		GLES20.glActiveTexture(textureUnits[1]);
		// Chroma planes are half width and half height. A 1920 × 1080 frame gives 960 × 540; an
		// odd size truncates, so 1921 gives 960.
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, frameWidth / 2, frameHeight / 2, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
				FFMpegPlayer.uPlane);
		GLES20.glActiveTexture(textureUnits[2]);
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, frameWidth / 2, frameHeight / 2, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
				FFMpegPlayer.vPlane);

		// Sampler values are unit indices, matching the order of textureUnits: Y on 0, U on 1, V
		// on 2.
		GLES20.glUniform1i(yTexHandle, 0);
		GLES20.glUniform1i(uTexHandle, 1);
		GLES20.glUniform1i(vTexHandle, 2);

		GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
		GLES20.glUniformMatrix4fv(uvMatrixHandle, 1, false, uvMatrix, 0);

		if (useSphere) {
			// Uses indexCount from buildSphere rather than the array length; the two are equal.
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, sphereIndexBuffer);
		} else {
			GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, quadIndices.length, GLES20.GL_UNSIGNED_SHORT, quadIndexBuffer);
		}

		// Blocks until GL has finished all queued commands.
		GLES20.glFinish();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		GLES20.glViewport(0, 0, width, height);
		VideoUtils.logInfo("[onSurfaceChanged] WIDTH = " + width + ", HEIGHT = " + height);

		// Float division; an integer ratio would round, for example 1080/1920 to 0.
		float ratio = (float) width / height;

		// The near plane of 0.1 and far plane of 10 enclose the unit sphere seen from the eye at z
		// = -0.5.
		Matrix.perspectiveM(projectionMatrix, 0, -45f, ratio, 0.1f, 10f);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		
		// If compile or link fails, the method returns with every handle left unset and no
		// textures made.
		program = createProgram(vertexShaderCode, fragmentShaderCode);
		if (program == 0)
		{
			return;
		}
		positionHandle = GLES20.glGetAttribLocation(program, "a_position");
		checkGlError("[glGetAttribLocation] a_position");
		// -1 means the name is absent from the linked program, for example because the compiler
		// dropped an unused variable; later draw calls need every handle.
		if (positionHandle == -1)
		{
			throw new RuntimeException("Could not get attribute location for a_position");
		}
		texCoordHandle = GLES20.glGetAttribLocation(program, "a_texture_coord");
		checkGlError("[glGetAttribLocation] a_texture_coord");
		if (texCoordHandle == -1)
		{
			throw new RuntimeException("Could not get attribute location for a_texture_coord");
		}

		mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_mvp_matrix");
		checkGlError("[glGetUniformLocation] u_mvp_matrix");
		if (mvpMatrixHandle == -1)
		{
			throw new RuntimeException("Could not get uniform location for u_mvp_matrix");
		}
		uvMatrixHandle = GLES20.glGetUniformLocation(program, "u_uv_matrix");
		checkGlError("[glGetUniformLocation] u_uv_matrix");
		if (uvMatrixHandle == -1)
		{
			throw new RuntimeException("Could not get uniform location for u_uv_matrix");
		}
		yTexHandle = GLES20.glGetUniformLocation(program, "u_ytex_sampler");
		checkGlError("[glGetUniformLocation] u_ytex_sampler");
		if (yTexHandle == -1)
		{
			throw new RuntimeException("Could not get uniform location for u_ytex_sampler");
		}
		uTexHandle = GLES20.glGetUniformLocation(program, "u_utex_sampler");
		checkGlError("[glGetUniformLocation] u_utex_sampler");
		if (uTexHandle == -1)
		{
			throw new RuntimeException("Could not get uniform location for u_utex_sampler");
		}
		vTexHandle = GLES20.glGetUniformLocation(program, "u_vtex_sampler");
		checkGlError("[glGetUniformLocation] u_vtex_sampler");
		if (vTexHandle == -1)
		{
			throw new RuntimeException("Could not get uniform location for u_vtex_sampler");
		}

		for (int i = 0; i < 3; ++i)
		{
			// Storage is allocated with null data, so texture contents stay undefined until the
			// first frame upload.
			int[] tmp = new int[1];
			GLES20.glGenTextures(1, tmp, 0);
			textureIds[i] = tmp[0];

			GLES20.glActiveTexture(textureUnits[i]);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
			// Nearest filtering when the texture is shrunk, linear when it is enlarged. No mipmaps
			// are built, so the min filter must not use mipmaps.
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE,
				i == 0 ? frameWidth : frameWidth / 2,
					i == 0 ? frameHeight : frameHeight / 2,
				0, GLES20.GL_LUMINANCE,
				GLES20.GL_UNSIGNED_BYTE, null);
		}
	}

	/**
	 * Returns 0 if the shader cannot be created or fails to compile; the compile log goes to the
	 * error log.
	 */
	private int compileShader(int type, String code)
	{
		int shader = GLES20.glCreateShader(type);
		if (shader != 0)
		{
			GLES20.glShaderSource(shader, code);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0)
			{
				VideoUtils.logError("Could not compile shader " + type + ":"	+ GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}

	/**
	 * Returns 0 if the program cannot be created or fails to link; callers test for 0.
	 */
	private int createProgram(String vShaderCode, String fShaderCode)
	{
		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vShaderCode);
		int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fShaderCode);
		int program = GLES20.glCreateProgram();
		if (program != 0)
		{
			GLES20.glAttachShader(program, vertexShader);
			checkGlError("[createProgram][glAttachShader] VERTEX");
			GLES20.glAttachShader(program, fragmentShader);
			checkGlError("[createProgram][glAttachShader] FRAGMENT");
			GLES20.glLinkProgram(program);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
			if (linkStatus[0] != GLES20.GL_TRUE)
			{
				VideoUtils.logError("[createProgram]Could not link program :: " + GLES20.glGetProgramInfoLog(program));
				GLES20.glDeleteProgram(program);
				program = 0;
			}
		}
		return program;
	}

	/**
	 * Reads a single pending GL error; on any error it logs and throws, which stops the current GL
	 * callback.
	 */
	private void checkGlError(String op)
	{
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR)
		{
			VideoUtils.logError(op + " :: GlError = " + error);
			throw new RuntimeException(op + " :: GlError = " + error);
		}
	}

	/**
	 * GL reads client arrays from direct, native-order memory; 4 bytes per float. Position is
	 * reset to 0 so reads start at the first value.
	 */
	private FloatBuffer toFloatBuffer(float[] floatArray)
	{
		FloatBuffer buffer;
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(floatArray.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		buffer = byteBuffer.asFloatBuffer();
		buffer.put(floatArray);
		buffer.position(0);
		return buffer;
	}

	/**
	 * Same as toFloatBuffer, with 2 bytes per short.
	 */
	private ShortBuffer toShortBuffer(short[] shortArray)
	{
		ShortBuffer buffer;
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(shortArray.length * 2);
		byteBuffer.order(ByteOrder.nativeOrder());
		buffer = byteBuffer.asShortBuffer();
		buffer.put(shortArray);
		buffer.position(0);
		return buffer;
	}

	/**
	 * Vertices run from the top pole (theta 0, y = radius) to the bottom (theta π). Each ring
	 * includes both lon 0 and lon = bands: the seam vertex appears twice, with u = 1 and u = 0, so
	 * texture coordinates do not wrap.
	 */
	private void buildSphere(float radius, int latitudeBands, int longitudeBands) {
		int numVertices = (longitudeBands + 1) * (latitudeBands + 1);
		indexCount  = latitudeBands * longitudeBands * 6;

		sphereVertices = new float[numVertices * 3];
		sphereTexCoords = new float[numVertices * 2];
		sphereIndices = new short[indexCount];

		int v = 0;
		int t = 0;
		for (int lat = 0; lat <= latitudeBands; lat++) {
			for (int lon = 0; lon <= longitudeBands; lon++) {
				double theta = lat * 3.1415926535897 / latitudeBands;
				double phi = lon * 2 * 3.1415926535897 / longitudeBands;
				float sinTheta = (float) Math.sin(theta);
				float sinPhi = (float) Math.sin(phi);
				float cosTheta = (float) Math.cos(theta);
				float cosPhi = (float) Math.cos(phi);

				float x = cosPhi * sinTheta;
				float y = cosTheta;
				float z = sinPhi * sinTheta;
				// u falls from 1 to 0 as longitude rises; v is 0 at the top pole, matching the
				// first row of the plane data.
				float u = 1 - ((float) lon / longitudeBands);
				float vCoord = (float) lat / latitudeBands;
				sphereVertices[v++] = x * radius;
				sphereVertices[v++] = y * radius;
				sphereVertices[v++] = z * radius;

				sphereTexCoords[t++] = u;
				sphereTexCoords[t++] = vCoord;
			}
		}

		int i = 0;
		for (int lat = 0; lat < latitudeBands; lat++) {
			for (int lon = 0; lon < longitudeBands; lon++) {
				// first and second are the same corner on adjacent rows of 40 vertices; each cell
				// gets two triangles sharing the edge first to second + 1. With 39 bands each way
				// this index equals lat × 40 + lon, the order in which the vertices were written.
				int first = (lon * (latitudeBands + 1)) + lat;
				int second = first + latitudeBands + 1;

				sphereIndices[i++] = (short) second;
				sphereIndices[i++] = (short) first;
				sphereIndices[i++] = (short) (second + 1);

				sphereIndices[i++] = (short) first;
				sphereIndices[i++] = (short) (first + 1);
				sphereIndices[i++] = (short) (second + 1);
			}
		}
	}


}
