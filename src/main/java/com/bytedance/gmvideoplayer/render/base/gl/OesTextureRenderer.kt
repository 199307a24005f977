/*
 * Copies an external OES texture into an ordinary 2D texture by drawing a quad into a framebuffer
 * whose colour attachment is that 2D texture. The constructor creates the framebuffer, two buffer
 * objects and a linked shader program, and looks up their attribute and uniform locations, so a GL
 * context must be current on the calling thread. The first draw sets the program, viewport,
 * attachment, vertex attributes and texture unit once. Later draws rely on that GL state staying
 * as it was left. setMatrix swaps the transform used by every later draw, and release deletes the
 * objects this class created.
 */
package com.bytedance.gmvideoplayer.render.base.gl

import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.opengl.Matrix
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class OesTextureRenderer(private val width: Int, private val height: Int,
                         private val horizontalFlip: Boolean = false, private val verticalFlip: Boolean = false,
                         private val textureOESId: Int, private val texture2DId: Int, isLinearColorSpace: Boolean) {
    companion object {
        const val TAG = "OES2DTexture"
    }

    private var initialized = false

    /**
     * Holds the flip transform built in the constructor until setMatrix replaces the reference. It
     * is uploaded on every draw, so later edits to the array are picked up.
     */
    private var matrix: FloatArray = FloatArray(16)
    private val framebufferId: Int

    private val vertexBufferId: Int
    private val vertexBuffer: FloatBuffer

    private val texCoordBufferId: Int
    private val texCoordBuffer: FloatBuffer

    private val program: Int
    private val aPositionLocation: Int
    private val aTexCoordLocation: Int
    private val sTextureLocation: Int
    private val matrixLocation: Int

    init {
        // The field initializer has already allocated matrix at this point, so updateMatrix writes
        // the identity and any flips into that array.
        updateMatrix(horizontalFlip, verticalFlip)
        // 创建帧缓冲区
        framebufferId = IntArray(1).apply {
            GLES30.glGenFramebuffers(1, this, 0)
        }[0]

        // 创建顶点数据
        val bufferIds = IntArray(2).apply { GLES30.glGenBuffers(2, this, 0) }
        vertexBufferId = bufferIds[0]
        // Each float takes four bytes. put leaves the position at the end, so it is reset to 0;
        // otherwise glBufferData would read from the end of the buffer.
        vertexBuffer = ByteBuffer.allocateDirect(GLConstants.VERTEX_DATA.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(GLConstants.VERTEX_DATA)
        (vertexBuffer as Buffer).position(0)
        texCoordBufferId = bufferIds[1]
        texCoordBuffer = ByteBuffer.allocateDirect(GLConstants.TEX_COORD_DATA.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(GLConstants.TEX_COORD_DATA)
        (texCoordBuffer as Buffer).position(0)

        // 创建着色器程序
        val vertexShader = compileShader(
            GLES30.GL_VERTEX_SHADER,
            "attribute vec4 a_Position;\nattribute vec2 a_TexCoord;\nuniform mat4 matrix;\nvarying vec2 v_TexCoord;\nvoid main() {\n    gl_Position = matrix * a_Position;\n    v_TexCoord = a_TexCoord;\n}"
        )
        // With isLinearColorSpace, each sampled channel c becomes c*(c*(c*0.3053+0.6822)+0.0125).
        // Zero maps to about 0.0125, 0.5 to about 0.215, and 1 to 1.0.
        val fragmentShader = if (isLinearColorSpace) {
            compileShader(
                GLES30.GL_FRAGMENT_SHADER,
                "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 v_TexCoord;\nuniform samplerExternalOES s_Texture;\nvoid main() {\n    gl_FragColor = texture2D(s_Texture, v_TexCoord);\n    gl_FragColor.rgb = gl_FragColor.rgb*(gl_FragColor.rgb*(gl_FragColor.rgb*vec3(0.305306011,0.305306011,0.305306011)+vec3(0.682171111,0.682171111,0.682171111))+vec3(0.012522878,0.012522878,0.012522878));\n}"
            )
        } else {
            compileShader(
                GLES30.GL_FRAGMENT_SHADER,
                "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 v_TexCoord;\nuniform samplerExternalOES s_Texture;\nvoid main() {\n    gl_FragColor = texture2D(s_Texture, v_TexCoord);\n}"
            )
        }
        // compileShader returns 0 on a failed compile, and linkProgram returns 0 if linking fails.
        // Neither throws.
        program = linkProgram(vertexShader, fragmentShader)
        // The program keeps what it linked; the shaders go once it is deleted.
        GLES30.glDeleteShader(vertexShader)
        GLES30.glDeleteShader(fragmentShader)

        GLES30.glUseProgram(program)
        aPositionLocation = GLES30.glGetAttribLocation(program, "a_Position")
        aTexCoordLocation = GLES30.glGetAttribLocation(program, "a_TexCoord")
        sTextureLocation = GLES30.glGetUniformLocation(program, "s_Texture")
        matrixLocation = GLES30.glGetUniformLocation(program, "matrix")
    }

    // 更新变换矩阵以反映翻转状态
    private fun updateMatrix(horizontalFlip: Boolean = false, verticalFlip: Boolean = false) {
        // 首先重置矩阵为单位矩阵
        Matrix.setIdentityM(matrix, 0)

        // 根据横向和纵向翻转状态调整矩阵
        if (horizontalFlip) {
            // In the column-major matrix, index 0 scales x. Negating it sends a vertex at x=0.5 to
            // x=-0.5, which mirrors the image left to right.
            matrix[0] *= -1f // 修改x轴比例以翻转
        }
        if (verticalFlip) {
            // Index 5 scales y, so negating it mirrors the quad top to bottom.
            matrix[5] *= -1f // 修改y轴比例以翻转
        }
    }

    // 准备绘制
    private fun prepareDraw() {
        // This setup runs only once. Later draws assume no other code has changed the program,
        // bindings or attributes in this context.
        if (!initialized) {
            initialized = true

            GLES30.glUseProgram(program)

            GLES30.glClearColor(1f, 1f, 1f, 0f)

            // 设置帧缓冲区
            GLES30.glViewport(0, 0, width, height)
            // glFramebufferTexture2D acts on the bound framebuffer, so framebufferId must be bound
            // before the 2D texture is attached.
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebufferId)
            // 将纹理附加到帧缓冲区
            GLES30.glFramebufferTexture2D(
                GLES30.GL_FRAMEBUFFER,
                GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D,
                texture2DId,
                0
            )

            // 绑定顶点和纹理坐标数据
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBufferId)
            GLES30.glBufferData(
                GLES30.GL_ARRAY_BUFFER,
                GLConstants.VERTEX_DATA.size * 4,
                vertexBuffer,
                GLES30.GL_STATIC_DRAW
            )
            GLES30.glEnableVertexAttribArray(aPositionLocation)
            // A stride of 8 bytes means two floats per vertex. While a buffer is bound, the last
            // argument is a byte offset into it, and the pointer records the buffer bound at this
            // moment.
            GLES30.glVertexAttribPointer(aPositionLocation, 2, GLES30.GL_FLOAT, false, 8, 0)
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, texCoordBufferId)
            GLES30.glBufferData(
                GLES30.GL_ARRAY_BUFFER,
                GLConstants.TEX_COORD_DATA.size * 4,
                texCoordBuffer,
                GLES30.GL_STATIC_DRAW
            )
            GLES30.glEnableVertexAttribArray(aTexCoordLocation)
            // texCoordBufferId was bound just before this call, so texture coordinates are read
            // from that buffer and not the vertex buffer.
            GLES30.glVertexAttribPointer(aTexCoordLocation, 2, GLES30.GL_FLOAT, false, 8, 0)

            // 绑定 OES 纹理
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
            GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureOESId)
            // The sampler uniform is set to unit 0 to match the glActiveTexture(GL_TEXTURE0) call
            // above.
            GLES30.glUniform1i(sTextureLocation, 0)
        }
    }

    // 设置变换矩阵
    fun setMatrix(matrix: FloatArray) {
        // The array is stored, not copied, and it is used as is from the next draw onward.
        this.matrix = matrix
    }

    // 执行绘制操作
    fun draw() {
        // prepareDraw only acts on the first call. The framebuffer is still rebound below on each
        // draw, because every draw ends by unbinding it.
        prepareDraw()

        // 绑定帧缓冲区
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebufferId)

        // 清除颜色缓冲区
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)

        // 设置变换矩阵
        GLES30.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0)
        // 开始绘制
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        // 解绑帧缓冲区
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
    }

    // 释放资源
    fun release() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER,
            GLES30.GL_COLOR_ATTACHMENT0,
            GLES30.GL_TEXTURE_2D,
            0,
            0
        )
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        // The ids are only valid in the context that created them. textureOESId and texture2DId
        // were passed in, so they are not deleted here.
        GLES30.glDeleteFramebuffers(1, intArrayOf(framebufferId), 0)
        GLES30.glDeleteProgram(program)
        GLES30.glDeleteBuffers(2, intArrayOf(vertexBufferId, texCoordBufferId), 0)
    }

    // 编译着色器
    private fun compileShader(type: Int, shaderCode: String): Int {
        // glCreateShader returns 0 on failure, and that 0 is passed straight back.
        val shader = GLES30.glCreateShader(type)
        if (shader != 0) {
            GLES30.glShaderSource(shader, shaderCode)
            GLES30.glCompileShader(shader)
            val compileStatus = IntArray(1)
            GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0)
            // A failed compile deletes the shader and returns 0, so callers see the same value as
            // a failed creation.
            if (compileStatus[0] == 0) {
                GLES30.glDeleteShader(shader)
                return 0
            }
        }
        return shader
    }

    // 链接着色器程序
    private fun linkProgram(vertexShader: Int, fragmentShader: Int): Int {
        val program = GLES30.glCreateProgram()
        if (program != 0) {
            GLES30.glAttachShader(program, vertexShader)
            GLES30.glAttachShader(program, fragmentShader)
            GLES30.glLinkProgram(program)
            val linkStatus = IntArray(1)
            GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0)
            // A failed link deletes the program and returns 0. The shaders are left for the
            // caller, which deletes them after linking.
            if (linkStatus[0] == 0) {
                GLES30.glDeleteProgram(program)
                return 0
            }
        }
        return program
    }
}
