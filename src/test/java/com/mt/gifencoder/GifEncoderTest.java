/*
 * Writes solid red, green and blue JPEGs with Robolectric's native graphics. It encodes them,
 * together with one path that does not exist, through MTGIFEncoder.GIFEncoder. It then decodes the
 * result with ImageIO's GIF reader to check frame count, size, colour and delay.
 */
package com.mt.gifencoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The GIF mode's last step: the saved pictures go in, one animated GIF comes out, read back here
 * with the JDK's GIF decoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEncoderTest
{
	/**
	 * Gives each test a fresh directory, removed afterwards.
	 */
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	/**
	 * Each picture is 1280 x 960, a 4:3 shape, so fitting it into the 160 x 160 box yields 160 x
	 * 120.
	 */
	private String picture(String name, int color) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(m_Folder.getRoot(), name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file.getPath();
	}

	@Test
	public void encodesSavedPicturesIntoAnAnimatedGif() throws Exception
	{
		ArrayList<String> pictures = new ArrayList<>();
		pictures.add(picture("1.jpg", Color.RED));
		// Nothing is written to this path, so the encoder finds no picture there.
		pictures.add(new File(m_Folder.getRoot(), "lost.jpg").getPath());
		pictures.add(picture("2.jpg", Color.GREEN));
		pictures.add(picture("3.jpg", Color.BLUE));
		Bundle parameters = new Bundle();
		parameters.putInt(MTGIFEncoder.BUNDLEKEY_WIDTH, 160);
		parameters.putInt(MTGIFEncoder.BUNDLEKEY_HEIGHT, 160);
		// The delay reaches the GIF unchanged: the GraphicControlExtension checked below holds
		// delayTime 5.
		parameters.putInt(MTGIFEncoder.BUNDLEKEY_TIMEDELAY, 5);
		File gif = new File(m_Folder.getRoot(), "out.gif");
		assertEquals(MTGIFEncoder.NO_ERROR, MTGIFEncoder.GIFEncoder(pictures, gif.getPath(), parameters));

		// the picture that can't be read is left out; each frame is fitted into 160 x 160
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = new FileImageInputStream(gif))
		{
			reader.setInput(in);
			// Passing true makes the reader scan the whole stream. 3 is the four paths minus the
			// missing one.
			assertEquals(3, reader.getNumImages(true));
			for (int i = 0; i < 3; i++)
			{
				BufferedImage frame = reader.read(i);
				assertEquals(160, frame.getWidth());
				// 1280 x 960 scaled to fit 160 wide gives 160 x 120.
				assertEquals(120, frame.getHeight());
				// red, green, blue in turn
				int rgb = frame.getRGB(80, 60);
				for (int c = 0; c < 3; c++)
				{
					// c = 0, 1, 2 picks red, green and blue, with shifts of 16, 8 and 0. Frame i
					// must be strong in channel i (above 200) and weak in the others (below 80).
					// The margins leave room for JPEG and palette error.
					int value = (rgb >> (16 - 8 * c)) & 0xFF;
					assertTrue(Integer.toHexString(rgb), (c == i ? value > 200 : value < 80));
				}
				// The GIF image metadata tree; its GraphicControlExtension node carries the frame
				// delay.
				IIOMetadataNode root = (IIOMetadataNode)reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				IIOMetadataNode control = (IIOMetadataNode)root.getElementsByTagName("GraphicControlExtension").item(0);
				assertEquals("5", control.getAttribute("delayTime"));
			}
		}

		// no picture list, no GIF
		assertEquals(MTGIFEncoder.ERROR, MTGIFEncoder.GIFEncoder(null, gif.getPath(), parameters));
	}
}
