package GifEncoder;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the outside animated GIF encoder (package GifEncoder) that ConvertToVideoFileActivity
 * uses. It hands the encoding on to the JDK's own GIF writer (javax.imageio), which builds each
 * frame's palette itself; the called members only.
 */
public class AnimatedGifEncoder
{
	private ImageWriter _writer;
	private ImageOutputStream _ios;
	private int _iDelayMs;
	private int _iRepeat = -1;

	/** Colour sampling step of the outside encoder: the JDK's writer builds its palette from every pixel. */
	public void setQuality(int iQuality)
	{
	}

	/** 0 loops forever, -1 (the default) plays once. */
	public void setRepeat(int iRepeat)
	{
		_iRepeat = iRepeat;
	}

	/** Delay of the frames added after this call, in milliseconds. */
	public void setDelay(int iMs)
	{
		_iDelayMs = iMs;
	}

	public boolean start(OutputStream os)
	{
		try
		{
			Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("gif");
			_writer = it.next();
			_ios = ImageIO.createImageOutputStream(os);
			_writer.setOutput(_ios);
			_writer.prepareWriteSequence(null);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean addFrame(Bitmap bmp)
	{
		if (_writer == null || bmp == null)
			return false;
		try
		{
			int w = bmp.getWidth(), h = bmp.getHeight();
			int[] aiPixels = new int[w * h];
			bmp.getPixels(aiPixels, 0, w, 0, 0, w, h);
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			img.setRGB(0, 0, w, h, aiPixels, 0, w);

			IIOMetadata meta = _writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
			String strFormat = meta.getNativeMetadataFormatName();
			IIOMetadataNode root = (IIOMetadataNode)meta.getAsTree(strFormat);
			IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
			gce.setAttribute("disposalMethod", "none");
			gce.setAttribute("userInputFlag", "FALSE");
			gce.setAttribute("transparentColorFlag", "FALSE");
			gce.setAttribute("delayTime", Integer.toString(Math.round(_iDelayMs / 10.0f)));
			gce.setAttribute("transparentColorIndex", "0");
			root.appendChild(gce);
			if (_iRepeat >= 0)
			{
				// the Netscape loop extension, written with the first frame
				IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
				IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
				app.setAttribute("applicationID", "NETSCAPE");
				app.setAttribute("authenticationCode", "2.0");
				app.setUserObject(new byte[] {1, (byte)(_iRepeat & 0xFF), (byte)((_iRepeat >> 8) & 0xFF)});
				apps.appendChild(app);
				root.appendChild(apps);
				_iRepeat = -1;
			}
			meta.setFromTree(strFormat, root);
			_writer.writeToSequence(new IIOImage(img, null, meta), null);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public boolean finish()
	{
		if (_writer == null)
			return false;
		try
		{
			_writer.endWriteSequence();
			_ios.close();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			_writer.dispose();
			_writer = null;
		}
	}
}
