/*
 * Picks a YUV 4:2:0 color format for a video encoder and turns camera frames into that layout
 * while rotating them. getSupportedColorFormat takes the first encoder whose type list matches the
 * MIME type and returns the first of five formats in a fixed preference order, or throws.
 * rotateFrame depends on static state: setFrameSize and setColorFormat should be called first, or
 * the defaults of 320x240 and semi-planar apply. It moves YV12 input into tmpFrame as I420 or
 * NV12, then rotates a quarter turn into outputFrame, with the direction chosen by
 * VideoCallFrameActivity.cameraId. rotateFrameByAngle is a separate, stateless rotation.
 */
package com.elvalio.itelmobiledialer.video.utility;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.util.Log;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

public class ColorFormatAndRotationHandler {

	private static int cameraColorFormat = ImageFormat.YV12;
	/**
	 * All three buffers passed to rotateFrame must hold at least width*height*3/2 bytes; for
	 * 320x240 that is 115200.
	 */
	private static int frameWidth=320, frameHeight=240;
	/**
	 * rotateFrame converts only when this is planar or semi-planar; any other value leaves
	 * outputFrame untouched.
	 */
	private static int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
	@SuppressWarnings("serial")
	public static class ColorFormatNotSupportedException extends Exception {
	      public ColorFormatNotSupportedException()  {}  
	      @Override
	      public String getMessage() {  
	         return "Color Format Not supported";  
	      }
	}
	
	@SuppressLint("NewApi")
	public static int getSupportedColorFormat(String mimeType) throws ColorFormatNotSupportedException{
		int numCodecs = MediaCodecList.getCodecCount();
		MediaCodecInfo codecInfo = null;
    	// The loop stops at the first encoder whose type list holds a type containing mimeType as
    	// a substring, so encoders listed later are never tried.
    	for (int i = 0; i < numCodecs && codecInfo == null; i++) {
    	    MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
    	    Log.i("SupportedCodec", "name : " + info.getName()+ " isEncoder = "+info.isEncoder());
    	    if (!info.isEncoder()) {
    	        continue;
    	    }

    	    boolean valid = false;
    	    for (int j = 0; j < info.getSupportedTypes().length && !valid; j++) {
    	        String type = info.getSupportedTypes()[j];
    	        if (type.contains(mimeType)) {
    	            valid = true;
    	        }
    	    }
    	    if (!valid) {
    	        continue;
    	    }
    	    codecInfo = info;
    	}
    	// Each pass scans the whole list, so the fixed preference order decides and not the
    	// codec's own order: caps of [Planar, SemiPlanar] return SemiPlanar.
    	if(codecInfo!=null){
    		CodecCapabilities caps = codecInfo.getCapabilitiesForType(mimeType);
    		for(int i=0; i<caps.colorFormats.length; i++)
    			Log.i("ColorFormat", ""+caps.colorFormats[i]);
    		for(int i=0; i<caps.colorFormats.length; i++){
    			if(caps.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar){
    				Log.i("ColorFormat", "COLOR_FormatYUV420SemiPlanar found!");
    				return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    			}
    		}
    		for(int i=0; i<caps.colorFormats.length; i++){
    			if(caps.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar){
    				Log.i("ColorFormat", "COLOR_FormatYUV420PackedSemiPlanar found!");
    				return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
    			}
    		}
    		for(int i=0; i<caps.colorFormats.length; i++){
    			if(caps.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar){
    				Log.i("ColorFormat", "COLOR_TI_FormatYUV420PackedSemiPlanar found!");
    				return MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
    			}
    		}
    		for(int i=0; i<caps.colorFormats.length; i++){
    			if(caps.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar){
    				Log.i("ColorFormat", "COLOR_FormatYUV420SemiPlanar found!");
    				return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    			}
    		}
    		for(int i=0; i<caps.colorFormats.length; i++){
    			if(caps.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar){
    				Log.i("ColorFormat", "COLOR_FormatYUV420PackedPlanar found!");
    				return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
    			}
    		}
    		
    	}else{
    		Log.e("ColorFormatAndRotationHandler", "codecInfo null");
    	}
		// Reached when no encoder matches or none of the five formats is listed.
		throw new ColorFormatNotSupportedException();//No compatible color format.
	}
	
	public static int getCameraColorFormat() {
		return cameraColorFormat;
	}

	@SuppressLint("NewApi")
	public static void rotateFrame(byte[] frameBuffer, byte[] tmpFrame, byte[] outputFrame) {
		cameraColorFormat = ImageFormat.YV12;
		if(cameraColorFormat==ImageFormat.YV12){//YV12 Format
			// NV12
			// Y[width*height] (UV)[width*height/4], U first, V second
			// NV21
			// Y[width*height] (VU)[width*height/4], V first, U second
			
			// YV12
			// Y[width*height] (U)[width*height/4] (V)[width*height/4] 
			if(colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar){
				//YV12 to I420
				int h4 = (frameWidth * frameHeight) / 4;
		        // Luma is copied unchanged, and the two quarter-size planes change places; at
		        // 320x240, l=76800 and h4=19200, so source bytes 76800..95999 land at 96000.
		        System.arraycopy(frameBuffer, 0, tmpFrame, 0, frameWidth * frameHeight);
		        System.arraycopy(frameBuffer, frameWidth * frameHeight, tmpFrame, frameWidth * frameHeight + h4, h4);
		        System.arraycopy(frameBuffer, frameWidth * frameHeight + h4, tmpFrame, frameWidth * frameHeight, h4);
		        
		        int width = -1;
				int height = -1;
				// Camera 0 reads each source column from the bottom row up to form one output row,
				// which turns the image a quarter turn clockwise. Camera 1 reads columns right to
				// left and top to bottom, which turns it the other way. Any other id writes
				// nothing.
				if (VideoCallFrameActivity.cameraId == 0) {
					width = frameWidth;
					height = frameHeight;
					int l = width * height;
					int h = l / 4;
					int count = 0;
					for (int i = 0; i < width; i++) {
						for (int j = height - 1; j >= 0; j--) {
							outputFrame[count++] = tmpFrame[j * width + i];
						}
					}

					int offset = width * height;
					for (int i = 0; i < width / 2; i++) {
						for (int j = (height / 2) - 1; j >= 0; j--) {
							outputFrame[offset++] = tmpFrame[l + j * (width / 2) + i];
							// This write happens after offset has already moved on, so offset+h-1
							// lands exactly h bytes after the matching first-plane byte; the first
							// pair goes to l and l+h.
							outputFrame[offset + h - 1] = tmpFrame[l + h + j * (width / 2) + i];
						}
					}
				} else if (VideoCallFrameActivity.cameraId == 1) {
					width = frameWidth;
					height = frameHeight;
					int l = width * height;
					int h = l / 4;
					int count = 0;

					for (int i = width - 1; i >= 0; i--) {
						for (int j = 0; j < height; j++) {
							outputFrame[count++] = tmpFrame[j * width + i];
						}
					}
					
					int offset = width * height;
					for (int i = (width / 2) - 1; i >= 0; i--) {
						for (int j = 0; j < height / 2; j++) {
							outputFrame[offset++] = tmpFrame[l + j * (width / 2) + i];

							outputFrame[offset + h - 1] = tmpFrame[l + h + j * (width / 2) + i];
						}
					}
				}
			} else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
				int h4 = (frameWidth * frameHeight) / 4;
			    //YV12 to NV12
				for (int i = 0; i < frameBuffer.length; i++) {
					if (i < frameHeight * frameWidth)
						tmpFrame[i] = frameBuffer[i];
					if (i < h4) {
						tmpFrame[i * 2 + frameHeight * frameWidth] = frameBuffer[frameHeight * frameWidth + i+h4];
						tmpFrame[i * 2 + frameHeight * frameWidth + 1] = frameBuffer[frameHeight * frameWidth + i];
					}
				}
				
				
				int width = -1;
				int height = -1;
				if (VideoCallFrameActivity.cameraId == 0) {
					width = frameWidth;
					height = frameHeight;
					int count = 0;
					for (int i = 0; i < width; i++) {
						for (int j = height - 1; j >= 0; j--) {
							outputFrame[count++] = tmpFrame[j * width + i];
						}
					}
					int l = width * height;
					// Chroma is filled backwards from the last byte (115199 at 320x240). Each pair
					// is written high byte first, so the order i-1, i holds in the output.
					int offset = l * 3/2 - 1;
					// For even widths, i runs over odd columns only, so each step handles one
					// two-byte chroma pair (i-1, i).
					for (int i = width - 1; i > 0; i -= 2) {
						for (int j = 0; j < height / 2; j++) {
							outputFrame[offset--] = tmpFrame[l + j * width + i];
							outputFrame[offset--] = tmpFrame[l + j * width + (i - 1)];
						}
					}

				} else if (VideoCallFrameActivity.cameraId == 1) {
					width = frameWidth;
					height = frameHeight;
					int count = 0;

					for (int i = width - 1; i >= 0; i--) {
						for (int j = 0; j < height; j++) {
							outputFrame[count++] = tmpFrame[j * width + i];
						}
					}

					int offset = width * height;
					for (int i = width - 1; i > 0; i -= 2) {
						for (int j = 0; j < height / 2; j++) {
							// Pairs are read from the right-hand column leftwards and written
							// forwards with their byte order kept, mirroring the camera 0 chroma
							// path.
							outputFrame[offset++] = tmpFrame[width * height + j * width + i - 1];
							outputFrame[offset++] = tmpFrame[width * height + j * width + i];
						}
					}
				}
			}
		}else{
			if(cameraColorFormat == ImageFormat.NV21){
				Log.e("ColorFormatAndRotationHandler", "Camera color format is not YV12! Found NV21!");
			}else{
				Log.e("ColorFormatAndRotationHandler", "Camera color format is not supported.");
			}
		}
		
	}

	public static void rotateFrameByAngle(final byte[] input, final byte[] output, final int width, final int height, int rotationAngleInDegree){
		// Each output pixel is read from its rotated/flipped source position; the chroma planes are swapped on copy
		final int swap = (rotationAngleInDegree == 90 || rotationAngleInDegree == 270) ? 1 : 0;
		final int xflip = (rotationAngleInDegree == 90 || rotationAngleInDegree == 180) ? 1 : 0;
		final int yflip = (rotationAngleInDegree == 180 || rotationAngleInDegree == 270) ? 1 : 0;
		
		for (int x = 0; x < width; x++) {
		    for (int y = 0; y < height; y++) {
		        int xx = x;
		        int yy = y;
		        if (swap == 1) {
		            // With swap set, coordinates are scaled rather than transposed, so a
		            // non-square frame is stretched to fit its own size: at width 320 and height
		            // 240, y=120 gives xx=160. For a square frame this is a plain transpose.
		            xx = width * y / height;
		            yy = height * x / width;
		        }
		        if (xflip == 1) {
		            xx = width - xx - 1;
		        }
		        if (yflip == 1) {
		            yy = height - yy - 1;
		        }

		        output[y * width + x] = input[yy * width + xx];

		        // Chroma is subsampled 2x2, so each output chroma byte is written once for each of
		        // the four luma pixels that share it.
		        int iSrc = (yy >> 1) * (width >> 1) + (xx >> 1);
		        int iDst = (y >> 1) * (width >> 1) + (x >> 1);

		        int lumaSize = width * height;
		        int chromaSize = lumaSize >> 2;

		        output[lumaSize + iDst] = input[lumaSize + chromaSize + iSrc];
		        output[lumaSize + chromaSize + iDst] = input[lumaSize + iSrc];
		    }
		}
	}

	public static void setCameraColorFormat(int format) {
		cameraColorFormat = format;
	}

	/**
	 * The size must match the frames passed to rotateFrame, because the plane offsets are derived
	 * from it.
	 */
	public static void setFrameSize(int width, int height) {
		frameWidth = width;
		frameHeight = height;
	}

	/**
	 * Formats such as packed semi-planar, which getSupportedColorFormat can return, match neither
	 * branch in rotateFrame.
	 */
	public static void setColorFormat(int format) {
		colorFormat=format;
	}
}
