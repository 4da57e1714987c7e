package com.syvavex.ginrummy.game;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A sprite stretched along its width in three patches: both ends (square, as wide as the image is high)
 * keep their proportions, the middle of the image takes the rest of the frame
 */
public class PatchSprite extends Sprite {

	/**
	 * 64 bytes hold 16 floats: 8 vertices, a top and a bottom at each of four x edges.
	 */
	private FloatBuffer patchTextureCoordinates = ByteBuffer.allocateDirect(64)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();

	private FloatBuffer patchVertexCoordinates = ByteBuffer.allocateDirect(64)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();

	// part of the image width taken by each end
	private final float endPart;

	public PatchSprite(GL10 gl, Bitmap bitmap, boolean flipHorizontally, boolean flipVertically) {
		super(gl, bitmap, flipHorizontally, flipVertically);
		// The end is square, image height over width, capped at 0.5 so the two ends never overlap.
		// For example, a 200x40 image gives 0.2.
		endPart = Math.min(0.5f, (float) actualSize.y / actualSize.x);

		// the whole image as Sprite maps it: left, right, bottom, top
		float left = textureCoordinates.get(0);
		float right = textureCoordinates.get(2);
		float bottom = textureCoordinates.get(1);
		// The indexes follow the corner order Sprite stores: bottom-left, bottom-right, top-left.
		float top = textureCoordinates.get(5);
		float end = (right - left) * endPart;
		float[] u = { left, left + end, right - end, right };
		((Buffer) patchTextureCoordinates).clear();
		for (int i = 0; i < u.length; i++) {
			patchTextureCoordinates.put(new float[] { u[i], top, u[i], bottom });
		}
	}

	/**
	 * A patch sprite is not animated: it takes its frame at once
	 */
	@Override
	public void setFrame(RectF destination, boolean animate) {
		// The animate argument is ignored: patch vertices are set only here, not per frame.
		super.setFrame(destination, false);
		float height = Math.abs(destination.top - destination.bottom);
		// Keeps each end square in the frame, capped at half its width. For example, a 200x40
		// image in a frame 30 high gives ends 30 wide.
		float end = Math.min(endPart * actualSize.x * height / actualSize.y, destination.width() / 2);
		float[] x = { destination.left, destination.left + end, destination.right - end, destination.right };
		((Buffer) patchVertexCoordinates).clear();
		for (int i = 0; i < x.length; i++) {
			patchVertexCoordinates.put(new float[] { x[i], destination.top, x[i], destination.bottom });
		}
	}

	@Override
	public void render(GL10 gl) {
		if (!isVisible()) return;

		((Buffer) patchTextureCoordinates).rewind();
		((Buffer) patchVertexCoordinates).rewind();

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, patchTextureCoordinates);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, patchVertexCoordinates);

		// 8 vertices in one strip make three quads: left end, middle, right end.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 8);

		((Buffer) patchTextureCoordinates).rewind();
		((Buffer) patchVertexCoordinates).rewind();
	}
}
