/*
 * Loads, downloads and uploads profile pictures stored as JPEG files in a media folder on external
 * storage. Downloads and uploads each run as an AsyncTask with the same handshake. First,
 * fetchNonce posts a getNonce request. Next, md5Hash combines the returned nonce, the username and
 * the caller's md5 value. Finally, a multipart POST carries that hash and the nonce. Server
 * replies are comma-separated key=value text that parseServerResponse reduces to a value list,
 * where the first value is a status code. An upload shrinks the chosen image into temp.jpg,
 * checksums it, and sends the file only when the server does not already know that checksum. A
 * download writes the reply bytes to the target file and then announces the update.
 */
package com.elvalio.itelmobiledialer.ims;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.inaani.R;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.itelmobiledialer.util.DurationFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ProfilePicManager {

	/**
	 * Used for dialogs, toasts, resources and shared preferences, so it runs UI work as well as
	 * storage work.
	 */
	private Context context;
	/**
	 * Holds the re-encoded image that uploadProfilePic writes and UploadImageTask then sends.
	 */
	private File tempFile;
	private LocalBroadcastManager broadcastManager;
	private String cachedNonce;

	public ProfilePicManager(Context context){
		this.context = context;
		broadcastManager = LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Returns the lowercase hex MD5 of nonce, username and password joined with no separator,
	 * always 32 characters.
	 */
	static String md5Hash(ProfilePicManager profilePicManager, String in, String username, String password) {
		MessageDigest digest = null;
		String concat = in + username + password;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(concat.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte messageDigest[] = digest.digest();
		// Create Hex String
		StringBuffer hexString = new StringBuffer();
		for (int i=0; i<messageDigest.length; i++) {
			// Adding 0x100 forces three hex digits, and dropping the first keeps two. For example,
			// byte 0x0a gives "10a", which becomes "0a", so leading zeros are kept.
			String s = Integer.toString((messageDigest[i] & 0xff) + 0x100, 16).substring(1);
			hexString.append(s);
        }
        return hexString.toString();
	}

	/**
	 * Decodes twice. The first pass reads only the dimensions. The second decodes pixels with a
	 * sample size chosen so the result is not much larger than the requested size. If the file
	 * can't be decoded, the result is null, and callers in this class check for that.
	 */
	public static Bitmap decodeSampledBitmap(String imagePath,
	                                         int newWidth, int newHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);

		// Calculate inSampleSize
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > newHeight || width > newWidth) {

			// Example: an 800-high, 1000-wide image with both targets 200 gives ratios 4 and 5.
			// The smaller, 4, is chosen. The pixel check passes because 800000/16 = 50000 is not
			// above the cap of 80000.
			final int heightRatio = Math.round((float) height / (float) newHeight);
			final int widthRatio = Math.round((float) width / (float) newWidth);


			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio<widthRatio ? heightRatio : widthRatio;

			final float totalPixels = width * height;

			// Anything more than 2x the requested pixels we'll sample down further
			final float totalReqPixelsCap = (newWidth * newHeight) * 2;

			// Raises the sample size one step at a time until the sampled pixel count is at most
			// twice the requested area.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}

		options.inSampleSize = inSampleSize;

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imagePath, options);
	}

	/**
	 * Scales so the longer side equals the larger of h and w, keeping the aspect ratio with
	 * integer truncation. For example, a 400x300 bitmap with h = w = 100 becomes 100x75. Null
	 * input returns null.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int h, int w) {
		if(bitmap == null){
			return null;
		}
		int max = Math.max(h,w);
		int resizeW,resizeH;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		if(width>height){
			resizeW = max;
			resizeH = (height * max )/width ;
		}else{
			resizeH = max;
			resizeW = (width * max )/height;
		}

		bitmap = Bitmap.createScaledBitmap(bitmap, resizeW, resizeH, false);
		return bitmap;
	}

	/**
	 * Reads a whole file into memory in 1 KB chunks. The stream is closed in the finally block.
	 * Read errors are rethrown, and a missing file throws when the stream is opened.
	 */
	public static byte[] readFileBytes(String filePath) throws IOException
	{
		File file = new File(filePath);
		FileInputStream fis = new FileInputStream(file);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int count = -1;
		byte[] buffer = new byte[1024];
		try
		{
			while ( (count = fis.read(buffer)) != -1 )
			{
				bos.write(buffer, 0, count);
			}
		}
		catch (IOException e)
		{
			Log.d("error","error");
			throw e;
		}
		finally
		{
			fis.close();
		}

		return bos.toByteArray();
	}
	
	/**
	 * Prefers the stored picture file for the number and falls back to the contact's photo when
	 * there is no file or the file won't decode. A null phoneNumber selects the user's own picture
	 * file.
	 */
	public static Bitmap loadProfilePic(Context context, String phoneNumber, int height, int width){
		File profilePicFile = getProfilePicFile(context, phoneNumber);
		Bitmap res = null;
		if(profilePicFile!=null && profilePicFile.exists()){
			res = decodeSampledBitmap(profilePicFile.getAbsolutePath(), height, width);
			if(res == null){
				res = ContactNameResolver.getContactPhoto(context, phoneNumber);
			}
			else{
				// Sampling only shrinks by whole factors, so the decoded bitmap is then scaled to
				// the exact target size.
				res = scaleBitmap(res, height, width);
			}
		}else{
			res = ContactNameResolver.getContactPhoto(context, phoneNumber);
		}
		
		return res;
	}

	/**
	 * Builds a path under <external storage>/<app name>/media, creating the folders when missing.
	 * A null phoneNumber maps to "OwnPropic.jpg", and any other number maps to "<number>.jpg".
	 * Returns null when the folder is not a directory or the name resolves outside it.
	 */
	public static File getProfilePicFile(Context context, String phoneNumber) {
		String app_name = context.getResources().getString(R.string.app_name);
		if(app_name == null){
			app_name = "ItelMobileDialer";
		}
		app_name = app_name + File.separator + "media";
		File mediaStorageDir = new File( Environment.getExternalStorageDirectory(),app_name);

		if(!mediaStorageDir.exists()){
			mediaStorageDir.mkdirs();
		}
		File profilePicFile = null;
		if(mediaStorageDir.isDirectory()){
			String fileName;
			if(phoneNumber == null){
				fileName = "OwnPropic.jpg";
			}else{
				fileName = phoneNumber + ".jpg";
			}
			profilePicFile = new File(mediaStorageDir,fileName );
			// Canonical paths catch names such as "../x" that would leave the media folder. Such
			// files are rejected with null.
			if(!isInsideFolder(mediaStorageDir, profilePicFile)){
				profilePicFile = null;
			}
		}
		else{
			profilePicFile = null;
		}
		
		return profilePicFile;
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			// The trailing separator stops a sibling like ".../media2/a.jpg" from matching the
			// prefix ".../media".
			String folderPath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs a download with parameters in the order url, username, md5 and target user. Afterwards
	 * it announces the update whatever the result was.
	 */
	@SuppressLint("InlinedApi")
	private class DownloadImageTask extends  AsyncTask{

		private ImageView imageView;
		private File targetFile;
		private String targetUser;



        DownloadImageTask(File downloadFile, ImageView imageView) {
			this.imageView = imageView;
			this.targetFile = downloadFile;

			// The target file is created empty up front, on the calling thread, before the task
			// runs.
			if(!downloadFile.exists()){
				try {
					targetFile.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		/**
		 * Posts a downloadImage request, adding targetUsername only when one is given. Returns the
		 * server status when the reply is key=value text, 0 after saving the reply bytes as the
		 * image, and -1 when there is no reply or an exception occurs.
		 */
		private int postDownloadRequest(String url, String username, String password, String targetUser, String nonce){
			Log.d("Jdoe","*******Inside download file*******");
			HttpResponse response=null;
			try{
				Log.d("Jdoe","Username : "+username+" Target User "+targetUser);

				AbstractHttpClient httpClient  = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				MultipartEntity multiPartEntity  = new MultipartEntity();
				multiPartEntity.addPart("requesttype", new StringBody("downloadImage"));
				multiPartEntity.addPart("username", new StringBody(username));
				multiPartEntity.addPart("nonce", new StringBody(nonce));
				multiPartEntity.addPart("password", new StringBody(password));
				if(targetUser!=null){
					multiPartEntity.addPart("targetUsername", new StringBody(targetUser));
				}

				httpPost.setEntity(multiPartEntity);

				response  = httpClient.execute(httpPost);


			}catch(Exception e){
				Log.d("Jdoe","Exeption during httpExecute "+e);
			}

			HttpEntity responseEntity = response == null ? null : response.getEntity();
			if ( responseEntity != null) {
				try{
					byte[] data = EntityUtils.toByteArray(responseEntity);
					String responseStr = new String(data);
					// A reply that splits fully into key=value pairs is treated as a status.
					// Anything else is treated as raw image data.
					String[] parseServerResponse = parseServerResponse(responseStr.trim());
					if(parseServerResponse!=null){
						// A non-numeric status throws here, and the generic catch below turns it
						// into -1.
						return Integer.parseInt(parseServerResponse[0]);
					}
					else{
						Log.d("Jdoe","Write image data");
						FileOutputStream fos = new FileOutputStream ( targetFile);
						fos.write(data);
						fos.close();
						return 0;
					}
				}catch (ParseException e){
					e.printStackTrace();
				}
				catch (IOException e){
					e.printStackTrace();
				}
				catch (Exception e){
					e.printStackTrace();
				}					
			}
			else
			{
				Log.d("Jdoe","responseEntity is null");
			}


			return -1;

		}

		@Override
		protected Object doInBackground(Object[] params) {
			int result = -1;
			try{
				String url = (String)params[0];
				String username = (String)params[1];
				String md5 = (String)params[2];
				targetUser =  (String)params[3];

				if(url != null && username!=null && md5!=null){
					ServerResponse response = fetchNonce(ProfilePicManager.this, url, username, null);
					if(response != null && response.nonce!=null){
						// The caller's md5 value goes in as the password part of the hash,
						// together with the fresh nonce.
						String md5Pass = md5Hash(ProfilePicManager.this, response.nonce, username, md5);
						result = postDownloadRequest(url,username,md5Pass,targetUser,response.nonce);
					}
					else{
						Log.d("Jdoe","Nonce was not properly recieved");
					}
				}
				else{
					Log.d("Jdoe","ImageUploader params not properly set");
				}
			}
			catch(Exception e){
				e.printStackTrace();
				Log.d("Jdoe","Exeption inside do in background");
				return -1;
			}


			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The constructor created the file, so it usually exists even after a failed download.
			// An empty file decodes to null and clears the image.
			if(targetFile.exists() && imageView != null){
				Bitmap bitmap = decodeSampledBitmap(targetFile.getAbsolutePath(),  imageView.getHeight(), imageView.getWidth());
				imageView.setImageBitmap(bitmap);
			}
			Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
			intent.putExtra("image_updated",targetUser);

			broadcastManager.sendBroadcast(intent);
			ImsContactList.onProfileImageUpdated(targetUser);
			IMSPeopleSelectionActivity.onProfileImageUpdated(targetUser);


		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
	}

	/**
	 * An empty or null url returns without creating a task. Otherwise the task, and with it the
	 * target file, is created on the calling thread.
	 */
	public void downloadProfilePic(File destFile, ImageView imageView, String url, String username, String md5,String targetPeer){
		if(url == null || url.length() == 0){
			return;
		}
		new DownloadImageTask(destFile,imageView).execute(url,username,md5,targetPeer);
	}




	/**
	 * Runs an upload with parameters in the order url, username, md5 and file path. A progress
	 * dialog is shown from onPreExecute until onPostExecute.
	 */
	@SuppressLint("InlinedApi")
	private class UploadImageTask extends AsyncTask {

		private String imageHash;
		public ImageView imageView;
		private String filePath;
		public ProgressDialog progressDialog ;


        UploadImageTask(ImageView imageView){
			this.imageView = imageView;
			progressDialog = new ProgressDialog(context, R.style.Dialog_No_Border);
			progressDialog.setMessage("Uploading File...");
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			cachedNonce = null;

		}

		/**
		 * Posts an uploadImage request with the checksum. The imageFile part is added only when a
		 * path is given, so a checksum the server already knows is sent without the file. Returns
		 * the parsed status, or -1 when there is no reply, the reply cannot be parsed, or an
		 * exception occurs.
		 */
		private int postImage(String url, String username, String md5, String nonce, String imageHash, String imagePath){
			Log.d("Jdoe","*******Inside uploadfile*******");

			HttpResponse response=null;
			try{
				Log.d("Jdoe","Username : "+username);

				AbstractHttpClient httpClient  = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				MultipartEntity multiPartEntity  = new MultipartEntity();
				multiPartEntity.addPart("requesttype", new StringBody("uploadImage"));
				multiPartEntity.addPart("username", new StringBody(username));
				multiPartEntity.addPart("password", new StringBody(md5));
				multiPartEntity.addPart("nonce", new StringBody(nonce));
				multiPartEntity.addPart("hash", new StringBody(imageHash));
				if(imagePath != null){
					File imageFile = new File(imagePath);
					FileBody fileBody = new FileBody(imageFile, "image/jpeg");
					multiPartEntity.addPart("imageFile", fileBody);
				}


				httpPost.setEntity(multiPartEntity);

				response  = httpClient.execute(httpPost);


			}catch(Exception e){
				Log.d("Jdoe","Exeption during httpExecute "+e);
			}

			HttpEntity responseEntity = response == null ? null : response.getEntity();
			if ( responseEntity != null) {
				try{
					String responseStr = EntityUtils.toString(response.getEntity());

					Log.d("Jdoe","Response before parsing "+responseStr.trim());
					String[] parseServerResponse = parseServerResponse(responseStr.trim());
					if(parseServerResponse!=null){
						return Integer.parseInt(parseServerResponse[0]);
					}
				}catch (ParseException e){
					e.printStackTrace();
				}
				catch (IOException e){
					e.printStackTrace();
				}
				catch (Exception e){
					e.printStackTrace();
				}					
			}
			else
			{
				Log.d("Jdoe","responseEntity is null");
			}


			return -1;
		}

		/**
		 * A given path that is not a regular file dismisses the dialog and returns -1. A null path
		 * uploads the checksum alone.
		 */
		private int submitImage(String url, String username, String md5Pass, String nonce, String imageHash, String filePath){
			int statusCode = -1;
			if(filePath!=null) {
				File dest = new File(filePath);
				if (!dest.isFile()) {
					progressDialog.dismiss();
					Log.e("Jdoe", "Source File not exist :" + filePath);
					return statusCode;
				}
				if (dest.exists()) {
					String destPath = dest.getAbsolutePath();
					statusCode = postImage(url,username,md5Pass,nonce,imageHash,destPath);
				}
			}
			else{
				statusCode = postImage(url,username,md5Pass,nonce,imageHash,null);
			}
			return statusCode;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			int result = -1;
			try{
				String url = (String)params[0];
				String username = (String)params[1];
				String md5 = (String)params[2];
				filePath = (String)params[3];
				if(url != null && username!=null && md5!=null && filePath!=null){

					byte []imageBytes;
					imageBytes = readFileBytes(filePath);
					// pad to an even length so the data can be read as 16-bit words
					if(imageBytes.length%2==1){
						ByteBuffer buff = ByteBuffer.allocate(imageBytes.length+1);
						buff.put(imageBytes);
						buff.put((byte) 0);
						imageBytes = buff.array();
					}

					// Fletcher-32 style checksum over big-endian 16-bit words, in blocks of at most 359 words
					int index = 0;
					int remainingWords = (imageBytes.length)/2;
					long sum1 = 0xffffL;
					long sum2 = 0xffffL;
					// Example: bytes 01 02 03 are padded to 01 02 03 00, giving words 0x0102 and
					// 0x0300. After the block, sum1 is 0x402 and sum2 is 0x504, and the hash is
					// 0x05040402, or "84149250". An empty file skips the loop and gives
					// 4294967295.
					while(remainingWords>0){
						int blockWords = 359;
						if(remainingWords <= 359){
							blockWords = remainingWords;
						}
						remainingWords -= blockWords;

						do{
							// Shifts bind tighter than & and |, so this adds the big-endian word
							// (first byte << 8) | second byte.
							sum1 += (imageBytes[index] & 0xff) << 8 | imageBytes[index+1] & 0xff;
							sum2 += sum1;
							index += 2;
						}while(--blockWords > 0);

						// Each block is folded back to about 17 bits before the next block is
						// added.
						sum1 = (sum1 >> 16) + (sum1 & 0xffffL);
						sum2 = (sum2 >> 16) + (sum2 & 0xffffL);
					}

					imageHash  = String.valueOf(((sum1 & 0xffffL) + (sum1 >> 16)) | (((sum2 & 0xffffL) + (sum2 >> 16)) << 16));

					Log.d("Jdoe","Image Hash "+imageHash);

					// The checksum lets the server answer 111 (known) or 112 (unknown) before any
					// image bytes are sent.
					ServerResponse response = fetchNonce(ProfilePicManager.this, url, username, imageHash);
					if(response != null && response.nonce!=null){
						String md5Pass = md5Hash(ProfilePicManager.this, response.nonce, username, md5);
						if(response.statusCode ==112){ //hash not found
							result = submitImage(url,username,md5Pass,response.nonce,imageHash,filePath);
						}
						else if (response.statusCode ==111){ //hash found
							result = submitImage(url,username,md5Pass,response.nonce,imageHash,null);
						}
					}
					else{
						Log.d("Jdoe","Nonce was not properly recieved");
					}

				}
				else{
					Log.d("Jdoe","ImageUploader params not properly set");
				}
			}
			catch(Exception e){
				e.printStackTrace();
				Log.d("Jdoe","Exeption inside do in background");
				return -1;
			}


			return result;
		}

		@Override
		protected void onPostExecute(Object result) {

			// For 0, the checksum is stored under "mypichash" and the temp file is copied to the
			// own-picture file and shown. Listed error codes show a matching toast. Unlisted codes
			// such as 110 or 115 show nothing.
			int resultCode = (Integer)result;
			progressDialog.dismiss();
			switch(resultCode){
				case 0:
					context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("mypichash", imageHash).commit();
					File ownProfilePic = getProfilePicFile(context, null);
					try {
						DurationFormatter.copyFile(new File(filePath), ownProfilePic);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(ownProfilePic.exists() && imageView != null){
						Bitmap bitmap = decodeSampledBitmap(ownProfilePic.getAbsolutePath(),  imageView.getHeight(), imageView.getWidth());
						imageView.setImageBitmap(bitmap);
					}

					Toast.makeText(context, R.string.upload_successfull, Toast.LENGTH_SHORT).show();
					break;

				case 101:
					Toast.makeText(context, R.string.failed_internal_server_error, Toast.LENGTH_SHORT).show();
					break;

				case 106:
					Toast.makeText(context, R.string.failed_invalid_nonce, Toast.LENGTH_SHORT).show();
					break;

				case 108:
					Toast.makeText(context, R.string.failed_invalid_password, Toast.LENGTH_SHORT).show();
					break;

				case 109:
					Toast.makeText(context, R.string.failed_invalid_user, Toast.LENGTH_SHORT).show();
					break;

				case 113:
					Toast.makeText(context, R.string.failed_insufficient_parameters, Toast.LENGTH_SHORT).show();
					break;

				case 114:
					Toast.makeText(context, R.string.failed_invalid_parameter, Toast.LENGTH_SHORT).show();
					break;

				case -1:
					Toast.makeText(context, R.string.uploading_failed, Toast.LENGTH_SHORT).show();
					break;

			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}
	}







	/**
	 * Splits on "," and then on "=", keeping only the values in order, so "a=112,b=xyz" gives
	 * ["112", "xyz"]. Any piece without exactly one "=", including a value that contains "=",
	 * makes the whole reply null.
	 */
	private String[] parseServerResponse(String serverResponse){
		Log.d("Jdoe","Trying to parse server response");
		String []seperated = serverResponse.split(",");
		String []values = new String[seperated.length];
		for(int i=0; i<seperated.length; ++i){
			String []st = seperated[i].split("=");
			if(st.length != 2){
				return null;
			}else{
				Log.d("Jdoe",seperated[i].trim());
				values[i] = st[1];	
			}
		}
		return values;
	}

	/**
	 * Decodes the chosen image with a roughly 200x200 sampling target and re-encodes it as JPEG at
	 * quality 100 into temp.jpg at the external storage root. It then uploads that copy. An empty
	 * url returns silently, while a decode or open failure shows the upload-failed toast.
	 */
	public void uploadProfilePic(String url, ImageView imageView, String username, String md5, String targetFilePath){
		if(url == null || url.length() == 0){
			return;
		}
		tempFile = new File( Environment.getExternalStorageDirectory(),  "temp.jpg");
		String tempFilePath = tempFile.getAbsolutePath();
		// Only sampling is applied here, so the copy can stay above 200 pixels. For example, an
		// 800x1000 source sampled by 4 becomes 200x250.
		Bitmap bitmap = decodeSampledBitmap(targetFilePath, 200, 200);
		if(bitmap == null){
			Toast.makeText(context, R.string.uploading_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		FileOutputStream fos = null;
		try {
			File file = new File(tempFilePath);
			fos = new FileOutputStream(file);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.uploading_failed, Toast.LENGTH_SHORT).show();
			return;
		}
	

		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		new UploadImageTask(imageView).execute(url, username, md5,tempFile.getAbsolutePath());

	}


	/**
	 * Holds the nonce and status code from a getNonce reply.
	 */
	private static class ServerResponse{
		public String nonce;
		public int statusCode;
	}

	/**
	 * Posts a getNonce request, adding the image checksum when one is given. Returns null when
	 * there is no reply or the reply cannot be parsed. A reply with a non-numeric first value or
	 * fewer than two pairs throws to the caller.
	 */
	static ServerResponse fetchNonce(ProfilePicManager profilePicManager, String url, String username, String imgHash){
		Log.d("Jdoe","**********Inside get nonce new************");
		HttpResponse response=null;
		try{
			AbstractHttpClient httpClient  = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			MultipartEntity multiPartEntity  = new MultipartEntity();
			multiPartEntity.addPart("requesttype", new StringBody(
					"getNonce"));
			multiPartEntity.addPart("username", new StringBody(username));
			if(imgHash!=null){
				multiPartEntity.addPart("hash", new StringBody(imgHash));
			}
			httpPost.setEntity(multiPartEntity);

			response  = httpClient.execute(httpPost);
		}catch(Exception e){
			Log.d("Jdoe","Exeption while http execute of get nonce"+e);
			e.printStackTrace();
		}

		HttpEntity responseEntity = response == null ? null : response.getEntity();
		if ( responseEntity == null) {
			Log.d("Jdoe","responseEntity is null");

		}else{
			try{
				String responseStr = EntityUtils.toString(response.getEntity());
				Log.d("Jdoe","Response before parsing "+responseStr.trim());
				String[] parseServerResponse = profilePicManager.parseServerResponse(responseStr.trim());
				if(parseServerResponse!=null){
					int statusCode = Integer.parseInt(parseServerResponse[0]);
					String fullResponse = profilePicManager.describeResponseCode(statusCode);
					Log.d("Jdoe","Status code :"+statusCode+" Description :"+fullResponse);

					// The second value is taken as the nonce whatever the status code is.
					String nonce = parseServerResponse[1];
					ServerResponse serverResponse = new ServerResponse();
					serverResponse.nonce = nonce;
					serverResponse.statusCode = statusCode;
					return serverResponse;
				}else{
					Log.d("Jdoe","Response can not be parsed properly");
				}
			}catch (ParseException e){
				e.printStackTrace();
			}
			catch (IOException e){
				e.printStackTrace();
			}

		}


		return null;
	}

	/**
	 * Maps server status codes to names used only in logging. Unknown codes give null.
	 */
	private String describeResponseCode(int statusCode){
		String s = null;
		switch(statusCode){
			case 0:
				s = "RESPONSE_TYPE_UPLOAD_SUCCESSFULL";
				break;
			case 101:
				s = "RESPONSE_TYPE_INTERNAL_SERVER_ERROR";
				break;
			case 106:
				s = "RESPONSE_TYPE_INVALID_NONCE";
				break;
			case 108:
				s = "RESPONSE_TYPE_INVALID_PASSWORD";
				break;
			case 109:
				s = "RESPONSE_TYPE_INVALID_USER";
				break;
			case 110:
				s = "RESPONSE_TYPE_NEW_NONCE_CREATED";
				break;
			case 111:
				s = "RESPONSE_TYPE_HASH_MATCH_FOUND";
				break;
			case 112:
				s = "RESPONSE_TYPE_HASH_MATCH_NOT_FOUND";
				break;
			case 113:
				s = "RESPONSE_TYPE_INSUFFICIENT_PARAM";
				break;
			case 114:
				s = "RESPONSE_TYPE_INVALID_PARAM";
				break;
			case 115:
				s = "RESPONSE_TYPE_PRO_PIC_NOT_YET_SET";
				break;

		}
		return s;
	}


}
