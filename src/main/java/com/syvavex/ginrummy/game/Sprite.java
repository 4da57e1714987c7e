/*
 * Draws one textured rectangle with OpenGL ES 1.0 client arrays and can slide it between two
 * rectangles over 800 ms. A bitmap is uploaded once into a power-of-two texture; setFrame writes
 * the quad's corners or starts a move. render interpolates any move, notifies the
 * AnimationListener when it ends and issues the draw, so movement advances only while render is
 * called.
 */
package com.syvavex.ginrummy.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Sprite {
	
	private static final long ANIMATION_DURATION_MS = 800L;

	/**
	 * 256 bytes hold 64 floats; each quad uses 8 of them, x and y for four corners.
	 */
	protected FloatBuffer textureCoordinates = ByteBuffer.allocateDirect(256)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	
	protected FloatBuffer vertexCoordinates = ByteBuffer.allocateDirect(256)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	
	private RectF frame, startPosition, finalPosition;
	
	//animation
	private boolean isAnimating = false;
	
	private long startTime;
	
	//actual image size
	protected Point actualSize;
	
	private boolean visible = true;
	
	protected int textureId;
	
	private AnimationListener animationListener;
	
	/**
	 * Creates no texture; textureId stays 0 until createTexture runs.
	 */
	public Sprite(GL10 gl, Point actualSize) {
		this.actualSize = actualSize;
	}
	
	public Sprite(GL10 gl, Bitmap bitmap, boolean flipHorizontally, boolean flipVertically) {
		actualSize = new Point(bitmap.getWidth(), bitmap.getHeight());
		createTexture(gl, bitmap, flipHorizontally, flipVertically);
	}

	/**
	 * Creates a texture with the bitmap.
	 */
	protected void createTexture(GL10 gl, Bitmap bitmap, boolean flipHorizontally, boolean flipVertically) {
		int[] tempIntBuffer = new int[1];
		gl.glGenTextures(1, tempIntBuffer, 0);
		textureId = tempIntBuffer[0];

		// Texture sides round up to powers of two, at least 16, and the coordinates cover only the
		// used part. Example: a 50 x 70 bitmap gets a 64 x 128 texture, with u up to 50/64 =
		// 0.78125 and v up to 70/128 = 0.546875.
		int w = actualSize.x, h = actualSize.y;
		int w1 = 16, h1 = 16;
		
		while (w1 < w) w1 *= 2;
		while (h1 < h) h1 *= 2;
		
		//texture coordinates
		float x1 = (float) w / w1;
		float y1 = (float) h / h1;
		// Corners run bottom-left, bottom-right, top-left, top-right as the vertices do;
		// unflipped, bottom corners take v = h/h1 and top corners v = 0, so the image is upright
		// in a y-up frame, and each flip swaps that axis's pair.
		x1 = flipHorizontally ? x1 : 0;
		y1 = flipVertically ? 0 : y1;
		float x2 = (float) w / w1;
		float y2 = (float) h / h1;
		x2 = flipHorizontally ? 0 : x2;
		y2 = flipVertically ? y2 : 0;
		float[] tc = {
				x1, y1, 
				x2, y1, 
				x1, y2, 
				x2, y2 
		};
		
		((Buffer) textureCoordinates).clear();
		textureCoordinates.put(tc);
		
		// The bitmap sits at the top-left of the padded image; the passed bitmap is not recycled
		// here.
		Bitmap temp = Bitmap.createBitmap(w1, h1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(temp); 
		canvas.drawBitmap(bitmap, 0, 0, null);
				
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, temp, 0);
		temp.recycle();
	}
	
	public RectF getFrame() {
		return frame;
	}

	public void setFrame(RectF frame) {
		setFrame(frame, false);
	}
	
	public void setFrame(RectF destination, boolean animate) {
		// A move starts from the current frame and records the destination as frame at once, but
		// the vertex buffer is written only by render.
		if (animate) {
			isAnimating = true;
			startPosition = frame;
			finalPosition = destination;
			startTime = System.currentTimeMillis();
			frame = destination;
		} else {
			// An immediate set also cancels a move in progress without calling the listener.
			isAnimating = false;
			frame = destination;
			((Buffer) vertexCoordinates).clear();
			vertexCoordinates.put(new float[] { destination.left,
					destination.bottom, destination.right, destination.bottom,
					destination.left, destination.top, destination.right,
					destination.top });
		}
	}
	
	public boolean isAnimating() {
		return isAnimating;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void render(GL10 gl) {
		if (!visible) return;
		
		if (isAnimating) {
			RectF frame = new RectF();
			// Linear progress from 0 to 1; the first frame past 800 ms clamps to 1, ends the move
			// and writes the exact destination.
			float p = (System.currentTimeMillis() - startTime) / (float)ANIMATION_DURATION_MS;				
			if (p > 1) {
				p = 1;
				isAnimating = false;
			}
			frame.left = startPosition.left + (finalPosition.left - startPosition.left) * p;
			frame.right = startPosition.right + (finalPosition.right - startPosition.right) * p;
			frame.top = startPosition.top + (finalPosition.top - startPosition.top) * p;
			frame.bottom = startPosition.bottom + (finalPosition.bottom - startPosition.bottom) * p;				
			((Buffer) vertexCoordinates).clear();
			vertexCoordinates.put(new float[] { frame.left, frame.bottom, frame.right,
					frame.bottom, frame.left, frame.top, frame.right, frame.top });
			
			// The listener runs inside render, after the final corners are written but before this
			// quad is drawn.
			if (!isAnimating) {
				if (animationListener != null) animationListener.onAnimationEnd();
			}			
		}
		
		((Buffer) textureCoordinates).rewind();
		((Buffer) vertexCoordinates).rewind();
		
		// The rewinds above are needed because put leaves each buffer's position at its end and
		// the pointer calls read from the current position.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
		
		// Four vertices as a triangle strip give the two triangles of the quad.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		((Buffer) textureCoordinates).rewind();
		((Buffer) vertexCoordinates).rewind();
		
	}
	
	public int getWidth() {
		return actualSize.x;
	}
	
	public int getHeight() {
		return actualSize.y;
	}

	public AnimationListener getAnimationListener() {
		return animationListener;
	}

	public void setAnimationListener(AnimationListener animationListener) {
		this.animationListener = animationListener;
	}
}
