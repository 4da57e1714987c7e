package com.syvavex.ginrummy.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;

import com.syvavex.base.BaseApplication;
import com.syvavex.ginrummy.game.model.Card;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Creator and cacher of the card sprites. One texture holds all the cards: <folder>/cards.png has
 * a column for each rank (ace first) and a row for each suit (Card.Suit order), the back of a card
 * is the first picture of a fifth row. Queued cards are drawn in the order they were added.
 */
public class CardPainter {

	public static class Texture {
		public final String folder;
		// size of one card picture, dp
		public final int cardImageWidth;
		public final int cardImageHeight;

		public Texture(String folder, int cardImageWidth, int cardImageHeight) {
			this.folder = folder;
			this.cardImageWidth = cardImageWidth;
			this.cardImageHeight = cardImageHeight;
		}
	}

	/**
	 * The texture folder sits under assets; a card picture is 69 by 93 dp.
	 */
	private static final Texture TEXTURE = new Texture("cards", 69, 93);

	private static final int COLUMNS = Card.Rank.values().length;
	private static final int ROWS = Card.Suit.values().length + 1;
	/**
	 * Index of the back: the first cell after all face pictures. For example, with 13 ranks and 4
	 * suits it is 52, which is row 4, column 0.
	 */
	private static final int BACK = COLUMNS * Card.Suit.values().length;

	private int textureId;

	// texture coordinates of each picture, the back last
	private FloatBuffer[] pictures = new FloatBuffer[BACK + 1];

	/**
	 * 32 bytes hold 8 floats, an x,y pair for each of the four corners.
	 */
	private FloatBuffer vertexCoordinates = ByteBuffer.allocateDirect(32)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();

	private List<CardView> cards = new ArrayList<CardView>();

	public CardPainter(GL10 gl) {
		Bitmap bitmap;
		try (InputStream in = BaseApplication.getInstance().getAssets().open(TEXTURE.folder + "/cards.png")) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			throw new RuntimeException("Cannot load " + TEXTURE.folder + "/cards.png", e);
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// Rounded up to powers of two of at least 16, the texture sizes OpenGL ES 1.0 requires.
		// For example, a width of 897 becomes 1024.
		int w1 = 16, h1 = 16;
		while (w1 < w) w1 *= 2;
		while (h1 < h) h1 *= 2;

		// One cell in texture units. The image fills only the top-left of the padded texture, so
		// its size is divided by the padded size. For example, 897 / 13 / 1024 is about 0.067.
		float cellWidth = (float) w / COLUMNS / w1;
		float cellHeight = (float) h / ROWS / h1;
		for (int i = 0; i < pictures.length; i++) {
			float left = (i % COLUMNS) * cellWidth;
			float top = (i / COLUMNS) * cellHeight;
			pictures[i] = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
			// Corners in strip order: bottom-left, bottom-right, top-left, top-right. Bitmap rows
			// grow downward, so top + cellHeight is the picture's bottom edge.
			pictures[i].put(new float[] {
					left, top + cellHeight,
					left + cellWidth, top + cellHeight,
					left, top,
					left + cellWidth, top
			});
			((Buffer) pictures[i]).rewind();
		}

		int[] tempIntBuffer = new int[1];
		gl.glGenTextures(1, tempIntBuffer, 0);
		textureId = tempIntBuffer[0];

		Bitmap temp = Bitmap.createBitmap(w1, h1, Bitmap.Config.ARGB_8888);
		// Drawn at 0,0 so the padding lies right and below, matching coordinates that start at 0.
		new Canvas(temp).drawBitmap(bitmap, 0, 0, null);
		bitmap.recycle();

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, temp, 0);
		// After texImage2D the texture holds the pixels, so the bitmap can go.
		temp.recycle();
	}

	public Texture getTexture() {
		return TEXTURE;
	}

	public void addCard(CardView card) {
		cards.add(card);
	}

	/**
	 * Queues a card drawn straight in the frame
	 */
	public void addSmallCard(Card card, RectF frame) {
		// Height is taken as an absolute value because top may be below bottom here; the rotation
		// is 0.
		cards.add(new CardView(card, new CardView.Position(frame.centerX(), frame.centerY(),
				frame.width(), Math.abs(frame.top - frame.bottom), 0)));
	}

	public void renderCards(GL10 gl) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		for (CardView card : cards) {
			// This is called before the hidden check so hidden cards still advance their
			// animation.
			CardView.Position position = card.getDrawPosition(); // moves the animation on
			if (card.isHidden())
				continue;

			// getTopLeft/TopRight are the corners with the lower y: the bottom of the picture
			PointF bottomLeft = position.getTopLeftCorner();
			PointF bottomRight = position.getTopRightCorner();
			PointF topLeft = position.getBottomLeftCorner();
			PointF topRight = position.getBottomRightCorner();
			((Buffer) vertexCoordinates).clear();
			vertexCoordinates.put(new float[] {
					bottomLeft.x, bottomLeft.y,
					bottomRight.x, bottomRight.y,
					topLeft.x, topLeft.y,
					topRight.x, topRight.y
			});
			((Buffer) vertexCoordinates).rewind();

			Card c = card.getCard();
			// Index suit * COLUMNS + rank matches the texture layout; unknown cards show the back.
			FloatBuffer picture = c.isUnknown() ? pictures[BACK] : pictures[c.getSuit().ordinal() * COLUMNS + c.getRank().ordinal()];
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, picture);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
		// The queue lasts one frame, so cards must be added again before every render.
		cards.clear();
	}
}
