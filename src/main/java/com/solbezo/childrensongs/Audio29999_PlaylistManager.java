/*
 * Loads, expands and saves a shared playlist on an IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL actions. onHandleIntent dispatches each queued action and reports the
 * outcome through broadcasts carrying the file name, playlist id or status. The playlist itself
 * sits in a static field that getCurrentPlaylist and setCurrentPlaylist share with the rest of the
 * package. Each status change is also committed to private shared preferences, so other components
 * can poll readStatus and the is... helpers without binding. CANCEL is caught in onStartCommand on
 * the main thread, which sets flags the busy worker checks after loading or expanding.
 */
package com.solbezo.childrensongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio29999_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives this instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist   currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy write the file state on the main thread while
	 * onHandleIntent reads it on the worker thread.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander; // expands the current playlist
	/**
	 * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * send its name, so it must be set before either is built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	
	
	public Audio29999_PlaylistManager() {
		super("Audio29999_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return(Audio29999_PlaylistManager.currentPlaylist);
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
	 * and the status says why. Example: with the one-day default of 86,400,000 ms, a file stamped
	 * 25 hours ago has age 90,000,000, which exceeds the limit, so the status becomes STALE and
	 * null is returned.
	 */
	private Playlist loadPlaylist( String fileName, long maxAgeMilliSecs ) {
		Playlist playlist = null;
		
		this.playlistFile = new PlaylistFile();
		if( this.playlistFile != null ) {
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				this.playlistFile.load( this, fileName );
				if( this.playlistFile.isCancelled()
						|| this.playlistFile.state == FileState.ERROR
				) {
					playlist = null;
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
				else {
					// A timestamp later than now gives a negative age, which is treated as STALE
					// unless the maximum age is non-positive.
					long playlistAge = currentTimeMillis - this.playlistFile.timestamp;
					// a non-positive maximum age accepts any playlist
					if( maxAgeMilliSecs <= 0
							|| ( playlistAge < 0 ? false
									: ( playlistAge <= maxAgeMilliSecs ? true : false )
							   )
					) {
						playlist = new Playlist( this.playlistFile, this );
						setStatus( PlaylistStatus.FRESH );
					}
					else {
						setStatus( PlaylistStatus.STALE );
					}
				}
			}
			catch( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return( playlist );
	}
	
	/**
	 * Static so any context can read the last status written by any instance; if the key is
	 * absent, the result is UNKNOWN. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = context.getSharedPreferences( 
    			"com.solbezo.childrensongs.Audio29999.PlaylistManager",
    			Context.MODE_PRIVATE
    	);
    	if( sharedPreferences != null && sharedPreferences.contains( "STATUS" ) ){ 
    		status = PlaylistStatus.valueOf( sharedPreferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
    	}
    	return( status );
	}
	
	
	static void setCurrentPlaylist( Playlist playlist ) {
		Audio29999_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast.
	 * MODE_PRIVATE replaces any existing file of that name.
	 */
	private void savePlaylist( Playlist playlist, String fileName ) {
		if( playlist != null && fileName != null && !"".equals( fileName ) ) {
			setStatus( PlaylistStatus.SAVING );
			
			this.playlistFile = new PlaylistFile( playlist );
			PlaylistFile file = this.playlistFile;
			try {
				if( file != null ) {
					file.state = FileState.RUNNING;
					DataOutputStream stream = null;
					try {
						stream = new DataOutputStream( new BufferedOutputStream( openFileOutput( fileName, Context.MODE_PRIVATE ) ) );
						file.writeTo( stream );
						file.state = FileState.DONE;
					}
					catch( IOException e ) {
						file.state = FileState.ERROR;
						// Rethrown after the state is marked, so the outer catch reaches the
						// ERROR_SAVING path below.
						throw e;
					}
					finally {
						if( stream != null ) {
							// Close sits in a finally block so the stream is closed even when
							// flush throws; an exception from either goes to the outer catch.
							try {
								stream.flush();
							}
							finally {
								stream.close();
							}
						}
					}
					setStatus( PlaylistStatus.SAVED );
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( "com.solbezo.childrensongs.Audio29999.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( "com.solbezo.childrensongs.PlaylistManager.extra.FILENAME", fileName );
					sendBroadcast( broadcastIntent );
				}
				// Leaving here skips the error status and broadcast at the end of the method.
				return;
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( fileName, null );
	}
	
	/**
	 * commit writes synchronously, so a receiver that calls readStatus after the following
	 * broadcast sees the new value.
	 */
	private void setStatus( PlaylistStatus setStatus ) {
		this.status = setStatus;
    	SharedPreferences sharedPreferences = getSharedPreferences( 
    			"com.solbezo.childrensongs.Audio29999.PlaylistManager",
    			Context.MODE_PRIVATE
    	);
    	if( sharedPreferences != null ) {
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		if( editor != null ) {
    			editor.putString( "STATUS", setStatus.name() );
    			editor.commit();
    		}
    	}
	}
	
	private void broadcastError( String fileName, String playlistId ) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction( "com.solbezo.childrensongs.Audio29999.PlaylistManager.broadcast.ERROR" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( "com.solbezo.childrensongs.PlaylistManager.extra.STATUS", this.status.name() );
        if( fileName!= null ) {
        	broadcastIntent.putExtra( "com.solbezo.childrensongs.PlaylistManager.extra.FILENAME", fileName );
        }
        if( playlistId!= null ) {
        	broadcastIntent.putExtra( "com.solbezo.childrensongs.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        sendBroadcast( broadcastIntent );
	}

	static boolean isExpanding( ContextWrapper context ) {
		return( readStatus( context ) == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Reads the persisted value, so after an instance is destroyed mid-job these still report
	 * LOADING or EXPANDING until a later status replaces it.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return( status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING 
		);
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return( status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING
		);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Runs on the main thread while onHandleIntent may still be working; the CANCELLED state
		// is how the worker finds out.
		if( !(this.status == PlaylistStatus.SAVING) ) { // a running save is left to finish
			if( this.playlistFile != null
					&& ( this.playlistFile.state == FileState.PENDING
							|| this.playlistFile.state == FileState.RUNNING 
					)
			) {
				this.playlistFile.state = FileState.CANCELLED;
			}
		}
		
		// Notify file expansion, if any, to stop
		if( this.expander != null 
				&& ( this.expander.isPending()
						|| this.expander.isRunning()
				)
		) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent ) {
		if( intent == null ) {
			return;
		}
		String actionInvocation = intent.getAction();
	    if( "com.solbezo.childrensongs.Audio29999.PlaylistManager.action.LOAD".equals( actionInvocation ) ) {
	    	// Stored first so isLoadingOrExpanding is true for the whole load.
	    	setStatus( PlaylistStatus.LOADING );
	    	
	    	Playlist playlist = null;
	    	String fileName = intent.getStringExtra( "com.solbezo.childrensongs.PlaylistManager.extra.FILENAME" );
	    	// A missing extra falls back to one day.
	    	long maxAgeMilliSecs = intent.getLongExtra( 
	    			"com.solbezo.childrensongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	    			DateUtils.DAY_IN_MILLIS
			);
	    	
	    	if( fileName == null || "".equals( fileName ) ) {
	    		setStatus( PlaylistStatus.ERROR_LOADING );
	    		broadcastError( fileName, null );
	    	}
	    	else {
		    	playlist = loadPlaylist( fileName, maxAgeMilliSecs );
		    	// Any of the three signals yields CANCELLED_LOADING even if a playlist was loaded,
		    	// and currentPlaylist is then left unchanged.
		    	if( cancelled 
		    			|| ( this.playlistFile != null && this.playlistFile.isCancelled() ) 
		    			|| ( this.expander != null && this.expander.isCancelled() )
		    	) {
		    		setStatus( PlaylistStatus.CANCELLED_LOADING );
		    		broadcastError( fileName, null );
		    	}
		    	else if( playlist != null ) {
			    	if( playlist != null ) {
			    		Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction( "com.solbezo.childrensongs.Audio29999.PlaylistManager.broadcast.PLAYLIST_LOADED" );
				        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				        // Replaced before sending, so a receiver calling getCurrentPlaylist gets
				        // the new playlist.
				        currentPlaylist = playlist;
				        broadcastIntent.putExtra( "com.solbezo.childrensongs.PlaylistManager.extra.FILENAME", fileName );
				        sendBroadcast( broadcastIntent );
			    	}   	
	    		}
		    	else {
		    		Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction( "com.solbezo.childrensongs.Audio29999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
		    		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		    		// The status here is whatever loadPlaylist set, NOT_FOUND, STALE or
		    		// ERROR_LOADING.
		    		broadcastIntent.putExtra( "com.solbezo.childrensongs.PlaylistManager.extra.STATUS", status.name() );
		    		broadcastIntent.putExtra( "com.solbezo.childrensongs.PlaylistManager.extra.FILENAME", fileName );
		    		sendBroadcast( broadcastIntent );
		    	}
		    }
	    }
	    else if( "com.solbezo.childrensongs.Audio29999.PlaylistManager.action.EXPAND".equals( actionInvocation ) ) {
	    	setStatus( PlaylistStatus.EXPANDING );
	    	
	    	// Copied to a local so a later setCurrentPlaylist cannot change the input during the
	    	// expansion.
	    	Playlist input = currentPlaylist;
	    	if( input == null ) {
	    		setStatus( PlaylistStatus.ERROR_EXPANDING );
	    		broadcastError( null, null );
	    	}
	    	else {
		    	Playlist output = null;
		    	String idInput = input.getId(); // kept for the broadcasts after the expansion
		
		    	// A missing extra leaves 0, which is not a valid resource id, so getStringArray
		    	// would throw Resources.NotFoundException.
		    	int filesResId = intent.getIntExtra( "com.solbezo.childrensongs.PlaylistManager.extra.FILES_RES_ID", 0 );
		    	int titlesResId = intent.getIntExtra( "com.solbezo.childrensongs.PlaylistManager.extra.TITLES_RES_ID", 0 );
		    	int descResId = intent.getIntExtra( "com.solbezo.childrensongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
		    	int trackTypesResId = intent.getIntExtra( "com.solbezo.childrensongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
		    	
		    	String fileName = intent.getStringExtra( "com.solbezo.childrensongs.PlaylistManager.extra.FILENAME" );
		    	// A null name passes the empty-string test; if the flag is true, savePlaylist then
		    	// rejects the null name with ERROR_SAVING.
		    	boolean bSaveAfterExpanding = !"".equals( fileName ) 
		    			&& intent.getBooleanExtra( "com.solbezo.childrensongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
		    	
		    	if( this.cancelled ) {
		    		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
		    		broadcastError( null, input.getId() );
		    	}
		    	else if( input != null ) {
			    	Resources resources = getResources();	    
			    	if( resources != null ) {
			    		this.expander = new PlaylistExpander( input.getId(), input.getEntries() );
			    		if( this.expander != null ) {
				    		String[] files = resources.getStringArray( filesResId );
				    		String[] titles = resources.getStringArray( titlesResId );
				    		String[] descriptions = resources.getStringArray( descResId );
				    		String[] trackTypes = resources.getStringArray( trackTypesResId );
				    		
				    		// The calls run on the expander in this order; only complete yields
				    		// the output playlist, which is checked for null below.
				    		output =
				    				this.expander.removeEntries( input.getRemovedEntries() ) // remove entries given here
				    				.preserve( input.getStartDate() ) // preserve input start date
				    				.preserve( input.getEndDate() ) // preserve input ending date
				    				.preserve( input.getTrackDuration() ) // preserve input desired track duration
				    				.expand( files, titles, descriptions, trackTypes ) // expand input entries given here
				    				.complete(); // complete playlist expansion
			    		}
			    		else {
			    			output = null;
			    		}
			    	}
		    	}
		    	// Catches a cancel that onStartCommand or onDestroy delivered to the expander
		    	// while it was running.
		    	if( this.expander != null 
		    			&& this.expander.isCancelled()
		    	) {
		    		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
		    		broadcastError( null, idInput );
		    	}
		    	else if( output != null ) {
		    		setStatus( PlaylistStatus.EXPANDED );

		        	if( output != null ) {
		        		Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction( "com.solbezo.childrensongs.Audio29999.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
				        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				        // Replaced before the broadcast, as in the load path.
				        currentPlaylist = output;
				        broadcastIntent.putExtra( "com.solbezo.childrensongs.PlaylistManager.extra.PLAYLIST_ID", output.getId() );
				        sendBroadcast( broadcastIntent );
			    	} 
				    	
		        	// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
		        	// SAVED or ERROR_SAVING.
		        	if( bSaveAfterExpanding ) {
		        		savePlaylist( output, fileName );
		        	}
		    	}
		    	else if( !this.cancelled ) {
		    		setStatus( PlaylistStatus.ERROR_EXPANDING );
		    		broadcastError( null, idInput );
		    	}
	    	}
	    }
	    else if( "com.solbezo.childrensongs.Audio29999.PlaylistManager.action.SAVE".equals( actionInvocation ) ) {
	    	// Set before the argument check, so an invalid request still passes through SAVING
	    	// before savePlaylist stores ERROR_SAVING.
	    	setStatus( PlaylistStatus.SAVING );
	    	
	    	Playlist playlist = currentPlaylist;
	    	String fileName = intent.getStringExtra( "com.solbezo.childrensongs.PlaylistManager.extra.FILENAME" );
	    	savePlaylist( playlist, fileName );
	    }
	    else if( "com.solbezo.childrensongs.Audio29999.PlaylistManager.action.CANCEL".equals( actionInvocation ) ) {
	    	// Cancelling is handled in onStartCommand() and needs no status update here.
	    }
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if( intent != null ) {
			String actionInvocation = intent.getAction();
	    	// Handled here because this runs as the intent arrives, while the worker thread may be
	    	// busy with an earlier job.
	    	if( "com.solbezo.childrensongs.Audio29999.PlaylistManager.action.CANCEL".equals( actionInvocation ) ) {
	    		this.cancelled = true;
	    		if( this.playlistFile != null ) {
	    			this.playlistFile.state = FileState.CANCELLED;
	    		}
	    		if( this.expander != null ) {
	    			this.expander.cancel();
	    		}
	    		// Stopping the service leads to onDestroy, which also cancels any file or
	    		// expansion still pending or running.
	    		stopSelf();
	    	}
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand( intent, flags, startId );
	}
	
}
