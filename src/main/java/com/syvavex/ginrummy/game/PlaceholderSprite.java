package com.syvavex.ginrummy.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public class PlaceholderSprite extends Sprite{


	private Bitmap border, border_2;

	public PlaceholderSprite(GL10 gl, Bitmap border, Bitmap border_2) {
		// The sprite size comes from border. border_2 is drawn into mipmap level 1, which is half
		// the texture size.
		super(gl, new Point(border.getWidth(), border.getHeight()));
		
		this.border = border;
		this.border_2 = border_2;
		
		// createTexture recycles both border bitmaps, so the texture can be built only once. Its
		// bitmap argument is ignored.
		createTexture(gl, null, false, false);
	}
	
	private void buildMipmap(GL10 gl, Bitmap[] bitmaps, int textureId) {
	    int level=0;
	    Bitmap bitmap = null;
	    int h = bitmaps[0].getHeight();
	    int w = bitmaps[0].getWidth();
	    
	    while (h>=1||w>=1) {        	
	        // Level 0 uses bitmaps[0] and every later level uses bitmaps[1].
	        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmaps[Math.min(level, bitmaps.length - 1)], 0);
	        // Stops once either side reaches 1: a 64×64 texture gets levels 0 to 6 (64, 32, 16, 8,
	        // 4, 2, 1).
	        if (h==1||w==1) 
	            break;
	        
	        level++;
	        h/=2;
	        w/=2;
	        // уровни после заданных вручную получаются уменьшением последнего
	        if (level >= bitmaps.length) {	        	
				// Each level past 1 downscales the previous one. bitmaps[1] is replaced and the
				// old one recycled, so b[1] ends up holding the smallest level.
				bitmap = Bitmap.createScaledBitmap(bitmaps[1], w,h,true);
				bitmaps[1].recycle();
				bitmaps[1] = bitmap;				
			}        
	    }
	    
	}
	
	
	@Override
	protected void createTexture(GL10 gl, Bitmap bitmap, boolean mirror_x, boolean mirror_y){
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		textureId = textures[0];
		
		int size_x = actualSize.x,
			size_y = actualSize.y;
		int textureWidth = 16,
			textureHeight = 16;
		
		// Now locate the next higher power of 2 for the width (textureWidth).
        while (textureWidth < size_x) {
            textureWidth *= 2;
        }

        // Now locate the next higher power of 2 for the height (textureHeight)
        while (textureHeight < size_y) {
            textureHeight *= 2;
        }        
        
        // Текстура делается квадратной
        if(textureWidth != textureHeight) {
        	// 40×100 becomes 64×128, then a square 128×128; texture coordinates then reach 40/128
        	// = 0.3125 and 100/128 ≈ 0.78.
        	textureWidth = textureHeight = Math.max(textureWidth, textureHeight);
        }
		
		// Find the proportion of the data in the texture.
        final float x = ((float) size_x) / ((float) textureWidth);
        final float y = ((float) size_y) / ((float) textureHeight);
        
        // Mirroring swaps the two coordinates on that axis, flipping the image.
        float textureLeft = mirror_x ? x : 0;
        float textureRight = mirror_x ? 0 : x;
        float textureUp = mirror_y ? y : 0;
        float textureBottom = mirror_y ? 0 : y;
        
		final float[] textureCoordinates = { textureLeft, textureBottom, textureRight, textureBottom, textureLeft,
				textureUp, textureRight, textureUp };

		this.textureCoordinates.clear();
		this.textureCoordinates.put(textureCoordinates);
		
		Bitmap[] b = new Bitmap[2];
		// Create a bitmap that's allocated for the texture size and with the RGBA
		// format.
		b[0] = Bitmap.createBitmap(textureWidth, textureHeight,Bitmap.Config.ARGB_8888);
		// GL_LINEAR_MIPMAP_LINEAR samples from a full chain, and level 1 must be exactly half of
		// level 0.
		b[1] = Bitmap.createBitmap(textureWidth / 2, textureHeight / 2,Bitmap.Config.ARGB_8888);

		// Copy the border bitmaps into the first two mipmap levels
		new Canvas(b[0]).drawBitmap(border, 0, 0, null);
		
		new Canvas(b[1]).drawBitmap(border_2, 0, 0, null);
		
		border.recycle();
		border_2.recycle();
		
		// Now bind the texture so follow-up texture calls affect this texture.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		// GL_LINEAR_MIPMAP_LINEAR for minify and GL_LINEAR for magnify.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		
		buildMipmap(gl, b, textureId);

		// Finally we recycle the bitmaps.
		b[0].recycle();
		b[1].recycle();
	}
 
}
