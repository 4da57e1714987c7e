/*
 * Draws a text string as an OpenGL ES 1.x textured quad placed in a y-up rectangle. Setters only
 * store values and raise the redraw or resize flags. On the GL thread, render rebuilds the texture
 * lazily from those flags and then draws the quad from the vertex and texture coordinate buffers.
 * setFrame must be called before the first render with non-empty text, since regenerateTexture
 * reads the frame size.
 */
package com.syvavex.ginrummy.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.zenberel.utils.DIPConvertor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Class for rendering text on unscaled surface
 * @category Изображение
 */
public class GLTextView{

	public RectF getFrame() {
		return frame;
	}
	
	/**
	 * Marks the texture for resize only when the integer width or height differs from the previous
	 * frame, so moving a frame of the same size reuses the existing texture. The quad vertices are
	 * rewritten on every call.
	 */
	public void setFrame(RectF frame) {
		if (this.frame == null) {
			textureNeedsResize = true;
		}
		else {
			int w1 = (int) (this.frame.right - this.frame.left);
			// Frames are y-up, so height is top minus bottom.
			int h1 = (int) (this.frame.top - this.frame.bottom);
			
			int w2 = (int) (frame.right - frame.left);
			int h2 = (int) (frame.top - frame.bottom);
			
			if (w1 != w2 || h1 != h2) {
				textureNeedsResize = true;
			}
		}
		
		this.frame = frame;
		
		// The four corners are stored in triangle-strip order: bottom-left, bottom-right,
		// top-left, top-right. render draws them with GL_TRIANGLE_STRIP and a count of 4.
		vertexCoordinates.clear();
		vertexCoordinates.put(new float[] {
				frame.left, frame.bottom,
				frame.right, frame.bottom,
				frame.left, frame.top,
				frame.right, frame.top,
		});
		
	}
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		
		textureNeedsRedraw = true;
	}

	private static int generateTextureId(GL10 gl) {
		int[] temp = new int[1];
		gl.glGenTextures(1, temp, 0);
		return temp[0];
	}
	
	/**
	 * Zero means no texture has been generated yet, so regenerateTexture has nothing to delete.
	 */
	private int textureId;
	private boolean textureNeedsRedraw, textureNeedsResize;
	
	/**
	 * Текст для рисования
	 */
	private String text;
	/**
	 * Передаются координаты текстуры
	 */
	private FloatBuffer textureCoordinates;
	/**
	 * Передаются координаты изображения
	 */
	private FloatBuffer vertexCoordinates;
	
	private RectF frame;
	
	private TextPaint paint;

	/**
	 * Zero leaves the bitmap transparent, because regenerateTexture skips drawColor for that
	 * value.
	 */
	private int backgroundColor; 

	private Layout.Alignment alignment;
	
	/**
	 * Флаг видимости текстового блока
	 */
	private boolean  visible = true;

	public GLTextView() {
		final int FLOAT_SIZE = 4;
		// Each buffer has room for 64 floats, but only the first 8 are used (4 corners × 2). The
		// buffers are direct and in native order because GL reads them through glVertexPointer and
		// glTexCoordPointer.
		textureCoordinates = ByteBuffer.allocateDirect(FLOAT_SIZE * 64).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexCoordinates = ByteBuffer.allocateDirect(FLOAT_SIZE * 64).order(ByteOrder.nativeOrder()).asFloatBuffer();
		
		paint = new TextPaint();
		paint.setTextSize(DIPConvertor.dptopx(12));
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		
		alignment = Layout.Alignment.ALIGN_NORMAL;
	}
	
	/**
	 * Создание и заполнение текстуры 
	 */
	private void regenerateTexture(GL10 gl) {
		// Deletes the previous GL texture before creating a new one, so each regeneration replaces
		// the texture rather than adding another.
		if (textureId != 0) {
			gl.glDeleteTextures(1, new int[] { textureId }, 0);
		}
		
		textureId = generateTextureId(gl);
		
		int actualWidth = (int) (frame.right - frame.left);
		int actualHeight = (int) (frame.top - frame.bottom);
		
		// Подбирается минимальный размер текстуры (степень двойки), в пределах которого помещается текст
		int textureWidth = 32, textureHeight = 32;
		// Doubles from 32 up to the next power of two that covers the frame. For example, a width
		// of 100 gives 128 and a width of 20 stays 32.
		while(textureWidth < actualWidth) {
			textureWidth *= 2;
		}
		while(textureHeight < actualHeight) {
			textureHeight *= 2;
		}
		
		// Координаты текстуры
		float[] tex = new float[] {
				0, (float) actualHeight / textureHeight,
				(float) actualWidth / textureWidth, (float) actualHeight / textureHeight,
				0, 0, 
				(float) actualWidth / textureWidth, 0
		};
		
		// Only the top-left actualWidth × actualHeight area of the bitmap holds text. For example,
		// a width of 100 in 128 gives u = 0.78125. The bottom vertices take v =
		// actualHeight/textureHeight, because bitmap row 0 is the top of the image.
		textureCoordinates.clear();
		textureCoordinates.put(tex);
		
		Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		
		if(backgroundColor != 0){
			canvas.drawColor(backgroundColor);
		}
		
		// Lines wrap at the frame width, not the texture width. Text taller than the frame is
		// drawn but falls outside the sampled area.
		StaticLayout textLayout = new StaticLayout(text, paint, actualWidth, alignment, 1.0f, 0.0f, false);
		textLayout.draw(canvas);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		
		// The bitmap can be released right away, because texImage2D has already copied its pixels
		// into the GL texture.
		bitmap.recycle();
	}
	
	public void render(GL10 gl) {
		// Если текстовый блок не отображается или текст пустой - не рисовать
		if(TextUtils.isEmpty(text) || visible == false){
			return;
		}
		// Пересоздание текстуры если текстуру нужно изменить
		if (textureNeedsRedraw || textureNeedsResize) {
			regenerateTexture(gl);
			
			textureNeedsRedraw = false;
			textureNeedsResize = false;
		}
		
		// Rewinds both buffers so GL reads from position 0. The second rewind after drawing leaves
		// them at position 0 for the next caller.
		textureCoordinates.rewind();
		vertexCoordinates.rewind();
		
		 
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		textureCoordinates.rewind();
		vertexCoordinates.rewind();
	}

	/**
	 * Получение кисти, которой рисуется текст
	 */
	public TextPaint getTextPaint() {
		// Changes made to this paint do not set textureNeedsRedraw. They appear only at the next
		// regeneration triggered by another setter or a frame resize.
		return paint;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;

		textureNeedsRedraw = true;
	}

	/**
	 * Уточнение видимости
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Установка видимости текст бокса. 
	 * True - отображается, false - скрыть бокс.
	 */
	public void setVisible(boolean visible) {
		// Visibility only gates render and does not touch the texture, so showing the text again
		// reuses the existing texture.
		this.visible = visible;
	}

	public void setAlignment(Layout.Alignment alignment) {
		this.alignment = alignment;

		textureNeedsRedraw = true;
	}
}
