/*
 * Builds an OpenGL ES 2.0 shader program from vertex and fragment source, taken either from raw
 * resources or from strings. createProgramFromResources reads both texts, and createProgram then
 * compiles each stage, links them and deletes the shader objects so that only the program remains.
 * A failure in creating, compiling or linking yields 0 instead of an id, and the GL info logs go
 * to VideoUtils.logInfo. The GLES20 calls act on the EGL context that is current on the calling
 * thread.
 */
package com.module.videoplayer.database;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;

import com.module.videoplayer.log.VideoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShaderUtils {
    /**
     * vsh and fsh are raw resource ids. Both files are read before any GL call, so a missing
     * resource throws a RuntimeException before any GL object exists.
     */
    public static int createProgramFromResources(Context context, int vsh, int fsh) {
        String vshStr = readTextFileFromResource(context, vsh);
        String fshStr = readTextFileFromResource(context, fsh);

        return createProgram(vshStr, fshStr);
    }

    /**
     * A failed compile passes 0 on to linkProgram. Attaching 0 fails, so linking fails and 0 comes
     * back. The shaders are deleted after linking, so the call leaves no shader objects behind.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadVertexShader(vertexSource);
        int fragmentShader = loadFragmentShader(fragmentSource);
        int program = linkProgram(vertexShader, fragmentShader);
        // The program keeps what it needs; the shader objects go with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        // A nonzero result is a program owned by the caller, and only glDeleteProgram frees it. A
        // result of 0 means one of the steps failed.
        return program;
    }

    /**
     * A shader id returned here is not deleted by this class. A caller that passes it to
     * linkProgram directly has to delete it afterwards, as createProgram does.
     */
    public static int loadVertexShader(String shaderSource) {
        return compileShader(GLES20.GL_VERTEX_SHADER, shaderSource);
    }

    public static int loadFragmentShader(String shaderSource) {
        return compileShader(GLES20.GL_FRAGMENT_SHADER, shaderSource);
    }

    private static int compileShader(int shaderType, String shaderSource) {
        int shader = GLES20.glCreateShader(shaderType);
        if (0 == shader) {
            VideoUtils.logInfo("[compileShader] Could not create new shader.");
            return 0;
        }

        GLES20.glShaderSource(shader, shaderSource);
        GLES20.glCompileShader(shader);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        // The source and the info log are logged on every compile, including successful ones, so
        // the log shows the exact text handed to the driver.
        VideoUtils.logInfo("[compileShader] Results of compiling source:" + "\n" + shaderSource + "\n:"
                + GLES20.glGetShaderInfoLog(shader));

        // On failure the shader is deleted before returning, so a 0 result leaves no shader object
        // behind.
        if (0 == compileStatus[0]) {
            GLES20.glDeleteShader(shader);
            VideoUtils.logInfo("[compileShader] Compilation of shader failed.");
            return 0;
        }
        return shader;
    }


    /**
     * Attaches the shaders without detaching them, and the shader ids stay the caller's to delete.
     * If linking fails, the program is deleted and 0 is returned; otherwise the new program id is
     * returned.
     */
    public static int linkProgram(int vertexShaderId, int fragmentShaderId) {
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            VideoUtils.logInfo("[linkProgram] Could not create new program.");
            return 0;
        }
        GLES20.glAttachShader(program, vertexShaderId);
        GLES20.glAttachShader(program, fragmentShaderId);

        GLES20.glLinkProgram(program);

        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

        VideoUtils.logInfo("[linkProgram] Results of linking program:\n" + GLES20.glGetProgramInfoLog(program));

        if (0 == linkStatus[0]) {
            GLES20.glDeleteProgram(program);
            VideoUtils.logInfo("[linkProgram] Linking of program failed.");
            return 0;
        }

        return program;
    }

    /**
     * Reads a raw resource as text. Each line ends with '\n', so the text always ends with a
     * newline unless it is empty. The stream is closed once read, and the platform default charset
     * is used.
     */
    public static String readTextFileFromResource(Context context, int resourceId) {
        StringBuilder body = new StringBuilder();
        // openRawResource is the try-with-resources resource, so exceptions it throws are caught
        // by the clauses below. Both kinds become unchecked RuntimeExceptions that name the
        // resource id.
        try (InputStream inputStream = context.getResources().openRawResource(resourceId)) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String nextLine;
            // readLine strips \n, \r and \r\n line endings and each line gets one '\n' back, so
            // "a\r\nb" becomes "a\nb\n".
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                body.append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException("[readTextFileFromResource] Could not open resource: " + resourceId, e);
        } catch (Resources.NotFoundException nfe) {
            throw new RuntimeException("[readTextFileFromResource] Resource not found: " + resourceId, nfe);
        }
        return body.toString();
    }

}
