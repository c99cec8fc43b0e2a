/*
 * Exposes the script API (IScript) on Android by turning each call into work on MainActivity:
 * showing text, buttons and images, asking the user for values, playing sounds, opening files and
 * links, and exchanging data and images with a server through one WebCommunicator. Calls that need
 * an answer from another activity (option lists, camera pictures) or that wait for a sound to end
 * block the calling thread with wait() on this Script. onActivityResult, or the last completion of
 * a waited-for sound, wakes it with notify(). Stored values go through MainActivity's
 * PropertiesWorker, and relative resource names are resolved against the data folder.
 */
package ss.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import ss.IScript;
import ss.PropertiesWorker;
import ss.TextSource;
import ss.WebCommunicator;

public class Script implements IScript {
	/**
	 * Subfolder of "images/" where downloaded images are stored; receiveImage also uses it as the
	 * prefix of the name it returns.
	 */
	private static final String RECEIVED_IMAGE_FOLDER = "received/";

	private MainActivity main;
	/**
	 * Players started by startSound and not yet finished; a player removes itself on its final
	 * completion, and setPlayingSound is kept in step with whether the set is empty.
	 */
	private Set<MediaPlayer> mediaPlayers;
	
	private WebCommunicator webCommunicator;

    /**
     * Lowercase extensions accepted as images by setImage, sendImage and receiveImage.
     */
    private static final String[] IMAGE_EXTENSIONS= { "gif", "png", "bmp", "jpeg", "jpg" };
    
    
	public Script(MainActivity main, TextSource mainTextSource) {
		this.main = main;
		this.mediaPlayers = new HashSet<MediaPlayer>();
		webCommunicator=new WebCommunicator();
		// A null activity skips the reset of the script container's used-file list.
		if (main != null)
			main.getScriptContainer().clearUsedFiles();
	}

	public void finalize() {
		stopSoundThreads();
	}

	/**
	 * Stops any player still playing and releases every player in the set, then reports that no
	 * sound is playing.
	 */
	public void stopSoundThreads() {
		for (MediaPlayer mediaPlayer : mediaPlayers) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
		}
		main.setPlayingSound(false);
	}

	public void setInfos(int myVersion, String mytitle, String myauthor, String mylanguage, String myModificationDate, int myBackgroundColor, String myInfos, List<String> myTags)
			throws InterruptedException {
		main.changeColor(myBackgroundColor);
		main.setTitle("\"" + mytitle + "\"");

		main.getScriptContainer().update(myVersion, mytitle, myauthor, mylanguage, myModificationDate, myBackgroundColor, myInfos, myTags);
		// Versions above 9 still load, but the user is told the script needs a newer version than
		// the 9 supported here.
		if (myVersion > 9) {
			main.showMessage(main.getString("error.version", myVersion, 9), true);
		}
	}

	
	public void show(Object object) {
		// A null object is passed on as null rather than turned into the text "null" by
		// String.valueOf.
		if (object==null)
			main.showFromScript(null);
		else
			main.showFromScript(String.valueOf(object));
	}

	public double showButton(Object buttonText, double sleep) throws InterruptedException {
		return main.showButtonFromScript(String.valueOf(buttonText), sleep);
	}

	public double showButton(Object buttonText) throws InterruptedException {
		return showButton(buttonText, 2.592E6);
	}

	public float showPopup(Object buttonText) {
		return main.showPopupFromScript(String.valueOf(buttonText));
	}

	public String getDataFolder() {
		// The trailing "/" lets callers append relative names; a folder whose path ends in "." is
		// trimmed, e.g. "/data/." becomes "/data/./" and then "/data/".
		String dataFolder = main.getDataFolder().getAbsolutePath() + "/";
		if (dataFolder.endsWith("./")) {
			dataFolder = dataFolder.substring(0, dataFolder.length() - 2);
		}
		return dataFolder;
	}

	public String getString(Object titleObject, Object defaultValueObject) throws InterruptedException {
		String title= null;
		if (titleObject!=null)
			title= String.valueOf(titleObject);
    	return main.getStringFromScript(title, String.valueOf(defaultValueObject));
	}

	public Integer getInteger(Object title, Integer defaultValue) throws InterruptedException {
		Integer i = null;
		// Prompts again, with the same default, until the text parses; for example "abc" or ""
		// throws, the exception is swallowed and the question is shown again.
		while (i == null) { // Assure qu'un entier est saisi
			String string = getString(title, String.valueOf(defaultValue));
			try {
				i = new Integer(string);
			} catch (Exception e) {
			}
		}
		return i;
	}

	public Float getFloat(Object title, Float defaultValue) throws InterruptedException {
		Float x = null;
		// Same retry loop as getInteger, but for text that Float accepts, such as "2.5".
		while (x == null) { // Assure qu'un float est saisi
			String string = getString(title, String.valueOf(defaultValue));
			try {
				x = new Float(string);
			} catch (Exception e) {
			}
		}
		return x;
	}

    public boolean getBoolean(Object title, Object trueText, Object falseText) throws InterruptedException {
    	String titleString=null;
    	// A null title stays null here, while both button labels always go through String.valueOf.
    	if (title!=null)
    		titleString= String.valueOf(title);
		return main.getBooleanFromScript(titleString, String.valueOf(trueText), String.valueOf(falseText));
    }


    public boolean getBoolean(Object title) throws InterruptedException {
    	// Uses the localized "android.yes" and "android.no" strings as the two button labels.
    	return getBoolean(title, main.getString("android.yes"),
    			main.getString("android.no"));
	}
    
    
    public int getSelectedValue(Object titleObject, List<String> list)	throws InterruptedException {
    	String title= null;
    	if (titleObject!=null)
    		title= String.valueOf(titleObject);
		return main.getSelectedValueFromScript(title, list);
	}



    /**
     * Hands the title, the items and their defaults (as "true"/"false" strings) to
     * OptionsActivity, then blocks until onActivityResult stores lastResult and calls notify();
     * the "result" boolean array in it becomes the returned list.
     */
    public List<Boolean> getBooleans(Object title, List<String> items,	List<Boolean> defaultValues) throws InterruptedException {

        Intent intent = new Intent(main,OptionsActivity.class);
        intent.putExtra("title",String.valueOf(title));
        String[] itemsList = items.toArray(new String[0]);
    
        intent.putExtra("values",itemsList);
        
        String[] defaultValuesBool	= new String[defaultValues.size()];
        
        for (int i=0; i<defaultValues.size();i++)
 
     		defaultValuesBool[i] = String.valueOf(defaultValues.get(i));
     	
        
        intent.putExtra("defaultValues",defaultValuesBool);
        main.startActivityForResult(intent, 0);
        
        synchronized (this) {
        	wait();
		}
	
        boolean[] result = lastResult.getExtras().getBooleanArray("result");
		
		List<Boolean> list = new ArrayList<Boolean>();
		for (boolean b:result)
			list.add(b);
		
    	return list;
	}

	 /**
	  * Last intent passed to onActivityResult, read by getBooleans after its wait ends; it may be
	  * null when the activity returns no data.
	  */
	 private Intent lastResult;
	 
	 /**
	  * Tries the camera first and falls back to the file chooser when no camera activity exists,
	  * when the temporary file cannot be created, or when the saved picture is missing or no
	  * longer than 1000 bytes.
	  */
	 public String getImage(Object title) throws InterruptedException {
	        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        if (takePictureIntent.resolveActivity(main.getPackageManager()) != null) {
	            // Create the File where the photo should go
	            String fileName= String.valueOf((int) (Math.random()*Integer.MAX_VALUE));
				File picture;	           
				
				
				try {
					// The temporary file is shared with the camera app through the FileProvider
					// authority "ss.android", so the camera writes straight into it.
					picture = File.createTempFile(fileName, ".jpg", main.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
					
					Uri uri=
				    	      FileProvider.getUriForFile(main, "ss.android", picture);
				    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		            
		            main.startActivityForResult(takePictureIntent, MainActivity.REQUEST_CAMERA_PICTURE);
		            synchronized (this) {
		            	Log.d("Script","Start waiting for get image");
		            	// Blocks until onActivityResult, called for REQUEST_CAMERA_PICTURE,
		            	// notifies this Script.
		            	wait();		
		            	Log.d("Script","End waiting for get image");
					}
		            if (picture.exists() && picture.length()>1000 ) {
		            	return picture.getCanonicalPath();
		            } else {
		            	return getFile(title);
		            }
				} catch (IOException e) {
					Log.i("Script","IOException for get image", e);
				}
	        } else {
	        	Log.i("Script","No activity for image capture");
	        }
	        return getFile(title);
	 }

	/**
	 * Returns a value from 0 to max-1; for example max 10 gives 0..9, and null means 100.
	 */
	public int getRandom(Integer max) {
		if (max==null) max= 100;
		return (int) (Math.random()*max);
	}

	public int getRandom(double d) {
		// The double is cut to an int, so 7.9 gives the range 0..6.
		return getRandom(new Integer((int)d));
	}

	public void replacedByWait(double seconds) throws InterruptedException {
		main.waitFromScript(seconds);
	}

	public void waitWithGauge(double seconds) throws InterruptedException {
		main.waitWithGaugeFromScript(seconds);
	}

	public int getTime() {
		// Seconds since the epoch on local time: the zone offset in milliseconds is added before
		// dividing, so in a zone one hour ahead the result is 3600 larger than UTC seconds.
		return (int) Math.round((System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000.);
	}

	public String getFile(Object title) throws InterruptedException {
		File file = main.getFileFromChooser(false, null, String.valueOf(title), null);
		// No chosen file, or a failure building the canonical path, gives null.
		if (file != null)
			try {
				return file.getCanonicalPath();
			} catch (IOException e) {
			}
		return null;
	}

    public String loadString(String key) {
		return main.getPropertiesWorker().loadString(key);
    }
    
    public Integer loadInteger(String key) {
		return main.getPropertiesWorker().loadInteger(key);
    }
    
    public Float loadFloat(String key) {
		return main.getPropertiesWorker().loadFloat(key);
    }
    
    public Boolean loadBoolean(String key) {
		return main.getPropertiesWorker().loadBoolean(key);
    }

    public String loadFirstTrue(String... keys) {
		return main.getPropertiesWorker().loadFirstTrue(keys);
    }
    
    public Map<String,?> loadMap(String key) {
    	// The cast is unchecked, so a stored value that is not a map fails only when the caller
    	// uses it.
    	return (Map<String, ?>) load(key);
    }
    
    public Object load(String key) {
		return main.getPropertiesWorker().load(key);
    }
    
    public void save (String key, Object value) {
		 main.getPropertiesWorker().save(key, value);
    }
    
	public void setImage(String file) {

		try {
			// A null or blank name clears the image by passing an empty path.
			if (file != null && !file.trim().equals("")) {
				File image= null;
				// A name starting with "/" or containing ":" is used as a path; otherwise
				// "videos/" under the data folder is tried first and then "images/".
				if (file.startsWith("/") || file.contains(":")) { 
					image = new File(file);
				} else {
					image = new File(main.getDataFolder(), "videos/" + file);
				}
				if (!image.exists()) {
					image = new File(main.getDataFolder(), "images/" + file);
				}
				if (!image.exists()) {
					showPopup(main.getString("missing", image.getPath()));
				} else {
					// Extension is the text after the last dot, compared as written against the
					// lowercase lists; one matching neither list is ignored.
					String extension= image.getPath().substring(image.getPath().lastIndexOf(".")+1);
					if (Arrays.asList(IMAGE_EXTENSIONS).contains(extension)) {
						main.setImageFromScript(image.getCanonicalPath());
					} else if (Arrays.asList("mpg","mpeg","avi","asf","h264","rv","mov","wmf","3gp").contains(extension)) {
						// Videos are not shown in the image view but handed to an external viewer
						// through useFile.
						useFile(image.getCanonicalPath());
					}
					// Else ignored
				}

			} else {
				main.setImageFromScript("");
			}
		} catch (Exception e) {
			showPopup(main.getString("error", e.toString()));
		}
	}

	public void setImage(byte[] image, int type) {
		main.setImageFromScript(image);
	}

	public void useFile(String file) {
		Log.d("Script", "useFile("+file+")");
		String mimeType= "?";
		try {
			 Intent intent=new Intent();
			 // The empty folder makes a relative name resolve directly under the data folder.
			 File realFile= getRealResourceFile(file, "");
		 	 MimeTypeMap myMime = MimeTypeMap.getSingleton();
			 // The MIME type stays "?" until looked up, and appears in the error message.
			 mimeType= myMime.getMimeTypeFromExtension(file.substring(file.lastIndexOf(".")+1));
			 // The file is shared through the same FileProvider authority as the camera picture,
			 // typed with the MIME type found from its extension.
			 intent.setDataAndType(FileProvider.getUriForFile(main, "ss.android", realFile), mimeType);
			 intent.setAction(Intent.ACTION_VIEW);
			 main.startActivity(intent);
		} catch (Exception e) {
			showPopup(main.getString("error", file+" \u2192 ("+mimeType+") ? - "+e.toString()));
		}
	}

	public void useUrl(String url) {
		try {
			Intent intent=new Intent();
			intent.setData(Uri.parse(url));
			intent.setAction(Intent.ACTION_VIEW);
			main.startActivity(intent);
		} catch (Exception e) {
			showPopup(main.getString("error", url+" "+e.toString()));
		}
	}

	public void useEmailAddress(String address) {
		try {
			Intent intent=new Intent();
			intent.setData(Uri.parse(address));
			// ACTION_SENDTO with the parsed address; when no app can handle it, the user is told
			// to send the email manually.
			intent.setAction(Intent.ACTION_SENDTO);
			main.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showPopup("Send manually an email to "+address);
		} catch (Exception e) {
			showPopup(main.getString("error", address+" "+e.toString()));
		}
	}

	/**
	 * Starts one play of the sound and blocks until its completion listener notifies this Script.
	 */
	public void playSound(String file) throws InterruptedException {
		try {
			startSound(file, 1,true);
			synchronized (this) {
				Log.d("Script","Start waiting for sound");
				wait();		
				Log.d("Script","End waiting for sound");
			}
					
		} catch (InterruptedException e) {
			// A stopped script ends here, as at its other waits.
			throw e;
		} catch (Exception e) {
			// Any failure other than an interruption (a missing file, a player error) ends the
			// call at once and reports that no sound is playing.
			main.setPlayingSound(false);
		}
	}

	public void playBackgroundSound(String file) {
		playBackgroundSound(file, 1);
	}

	/**
	 * Starts without waiting and swallows every failure, so a bad file just plays nothing.
	 */
	public void playBackgroundSound(String file, int count) {
		try {
			startSound(file,count, false);					
		} catch (Exception e) {
		}
	}
	
	/**
	 * Relative names resolve under "sounds/" in the data folder; the prepared player is added to
	 * mediaPlayers and started before returning.
	 */
	private MediaPlayer startSound(String file, int count, boolean waitFor) throws IOException {
		File mediaFile= getRealResourceFile(file, "sounds/");

		MediaPlayer mediaPlayer= new MediaPlayer();
		try {
			mediaPlayer.setDataSource(mediaFile.getAbsolutePath());
			mediaPlayer.prepare();
		} catch (IOException | RuntimeException e) {
			// A sound that is missing or cannot be prepared leaves no player behind.
			mediaPlayer.release();
			throw e;
		}
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			private int times;
			private String fileName;

			// Gives the anonymous listener its own repeat counter and path, since it is created
			// inline.
			public MediaPlayer.OnCompletionListener init(String fileName,int times) {
				this.times= times;
				this.fileName= fileName; 
				return this;
			}
			public void onCompletion(MediaPlayer mp) {
				// The counter is decremented before the test, so count 3 plays three times in all
				// (two replays); count 1, 0 or below plays once.
				if (--times>0) {
					mp.reset();
					try {
						mp.setDataSource(fileName);
						mp.prepare();
						mp.start();
					} catch (IOException e) {
						Log.w("Script", "startSound() exception", e);
					}
				} else {
					mp.release();
					mediaPlayers.remove(mp);
					main.setPlayingSound(mediaPlayers.size()>0);
					// Only playSound waits, so only its players notify the Script monitor when
					// finished.
					if (waitFor)
						synchronized (Script.this) {
							Script.this.notify();
						}
				}
			}
		}.init(mediaFile.getAbsolutePath(), count));
		mediaPlayers.add(mediaPlayer);
		main.setPlayingSound(true);
		mediaPlayer.start();
		return mediaPlayer;
	}

	public void openCdTrays() {
		// Carried out on this platform as a device vibration.
		Vibrator vibrator=(Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);

	    // Vibrate for 1000 milliseconds
		vibrator.vibrate(1000);
	}

	public boolean isConnected() throws InterruptedException { 
		Map<String, String> instructions= new HashMap<String, String>();
		instructions.put("action", "test");
		try {
			String response= webCommunicator.send(instructions, null);
			// Connected only when the server answers the "test" action with exactly "ok" once
			// trimmed; an IOException counts as not connected.
			return (response.trim().equals("ok"));
		} catch (IOException e) {
			return false;
		}
	}
	

	public void send(String key, Object value) throws InterruptedException {
		// Keys over 1000 characters and values whose text exceeds 10000 characters are rejected
		// before anything is sent.
		if (key.length()>1000)
			throw new InvalidParameterException("Key "+key.substring(0,10)+"... too long");
		
		Map<String, String> keyValueMap;
		if (value!=null) {
			String valueStr= String.valueOf(value);
			if (valueStr.length()>10000)
				throw new InvalidParameterException("Value "+valueStr.substring(0,10)+"... too long");
			// The value is flattened by PropertiesWorker into entries, each sent under "data[entry
			// key]" next to "basekey"; a null value sends the base key with no data.
			keyValueMap= PropertiesWorker.getPropertiesListFromObjectRec(key, value);
		} else {
			keyValueMap= new HashMap<String, String>();
		}
		
        Map<String, String> instructions= new HashMap<String, String>();
        instructions.put("action", "ssca_send_mlt");
        instructions.put("basekey", key );
        
        for (String thekey:keyValueMap.keySet())
        	instructions.put("data["+ thekey + "]", keyValueMap.get(thekey));

        try {
			String result= webCommunicator.send(instructions, null);
			System.out.println(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A reply that is not a Boolean fails the cast, which is caught and gives null; receiveFloat
	 * and receiveInteger work the same way.
	 */
	public Boolean receiveBoolean(String key) {
		try {
			return ((Boolean) receive(key));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Float receiveFloat(String key) {
		try {
			return ((Float) receive(key));
		} catch (Exception e) {
			return null;
		}
	}

	public Integer receiveInteger(String key) {
		try {
			return ((Integer) receive(key));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String receiveString(String key) throws InterruptedException {
		Object value= receive(key);
		if (value==null)
			return null;
		return String.valueOf(value);
	}

	public Map<String, ?> receiveMap(String key) throws InterruptedException {
		return (Map<String, ?>) receive(key);
	}
	
	public Object receive(String key) throws InterruptedException {
        Map<String, String> instructions= new HashMap<String, String>();
        instructions.put("action", "ssca_receive_mlt");
        instructions.put("key", key );
		try {
			String result= webCommunicator.send(instructions, null);
			Properties properties= new Properties();
			// The reply is read as a properties text; an "error" property becomes an
			// InvalidParameterException, otherwise PropertiesWorker rebuilds the object stored
			// under the key.
			properties.load(new StringReader(result));
			if (properties.containsKey("error"))
				throw new InvalidParameterException("Key "+key+" : "+properties.getProperty("error"));
			Log.d("receive", key+" : \""+result+"\"");
			return PropertiesWorker.getObjectFromPropertiesListRec(key, properties);
		} catch (IOException e) {
			Log.i("receive", key+" : exception "+e);
			return null;
		}
	}

	public String sendImage(String fileName) {
		if (!new File(fileName).exists())
			return null;
		// Only existing files with an image extension, in any letter case, are uploaded; anything
		// else gives null.
		String extension= fileName.substring(fileName.lastIndexOf(".")+1);
		if (!Arrays.asList(IMAGE_EXTENSIONS).contains(extension.toLowerCase())) {
			return null;
		}
        Map<String, String> instructions= new HashMap<String, String>();
        instructions.put("action", "ssca_sendimage" );
        List<String> fileNames= new ArrayList<String>();
        fileNames.add(fileName);
		try {
			String result= webCommunicator.send(instructions, fileNames);
			// A reply such as "Ok abc12,xyz" keeps what follows the first space and returns its
			// first comma-separated field, "abc12"; a reply not starting with "Ok" gives null.
			if (result.startsWith("Ok"))
				result=result.substring(result.indexOf(' ')+1);
			else
				return null;
			String[] infos= result.split(",");
			return infos[0].trim();
		} catch (IOException e) {
			System.out.println(e);
			return null;
		}
	}

	public String receiveImage(String code) {
		Log.d("Script", "receiveImage : "+code);
		String extension= code.substring(code.lastIndexOf(".")+1);
		if (!Arrays.asList(IMAGE_EXTENSIONS).contains(extension.toLowerCase())) {
			return null;
		}
		
		File receivedImageFolder= new File(main.getDataFolder(), "images/" + RECEIVED_IMAGE_FOLDER);
		File receivedImage= new File(receivedImageFolder, code);
		try {
			String folderPath= receivedImageFolder.getCanonicalPath() + File.separator;
			// The code must resolve inside the received folder; one such as "../x.png", whose
			// canonical path leaves the folder, gives null.
			if (!receivedImage.getCanonicalPath().startsWith(folderPath)) {
				return null;
			}
		} catch (IOException e) {
			Log.w("Script", "receiveImage : "+e);
			return null;
		}
		String imageName= RECEIVED_IMAGE_FOLDER+code;
		// An image already downloaded is reused without contacting the server.
		if (receivedImage.exists()) {
			return imageName;
		}
		
		int nb=-1;
		try {
	        Map<String, String> instructions= new HashMap<String, String>();
	        instructions.put("action", "ssca_receiveimage" );
	        instructions.put("code", code );
			receivedImageFolder.mkdirs();
			nb = webCommunicator.sendAndSaveToFile(instructions, null, receivedImage.getAbsolutePath());
		} catch (IOException e) {
			Log.w("Script", "receiveImage : "+e);
			return null;
		}
		// A count below 10 from sendAndSaveToFile gives null even though a file may have been
		// written.
		if (nb>=10)
			return imageName;
		else
			return null;
	}
	

    
	private File getRealResourceFile(String file, String lastFolder) {
		File resourceFile;
		// Same path rule as setImage; a missing file shows a popup and gives null.
		if (file.startsWith("/") || file.contains(":")) { 
			resourceFile = new File(file);
		} else {
			resourceFile = new File(main.getDataFolder()+"/"+lastFolder, file);
		}
		if (!resourceFile.exists()) {
			showPopup(main.getString("missing", resourceFile.getPath()));
			return null;
		} else {
			return resourceFile;
		}
	}


	public String run() throws InterruptedException {
		return null;
	}

	public void exit() {
		main.finish();
	}
	
	/**
	 * Synchronized so it can call notify(); it wakes the thread blocked in getBooleans or
	 * getImage, storing the intent first so that thread can read it.
	 */
	public synchronized void onActivityResult(Intent intent) {
		this.lastResult=intent;
		if (intent != null)
			Log.d("Script","onActivityResult("+intent.getExtras()+") : notify()");
		else
			Log.d("Script","onActivityResult(no data) : notify()");
		this.notify();
	}
	
}
