/*
 * Downloads a player's icon on a background thread and reports the decoded bitmap, or a failure,
 * as an extension event. doInBackground opens the player's iconUrl and decodes the stream into a
 * Bitmap. onPostExecute runs on the main thread, picks the loaded or error event according to
 * whether a bitmap was produced, and then drops its context references. Since an AsyncTask can
 * execute only once, each icon request needs a new instance.
 */
package com.elsarix.extension.gameservices.services.huawei;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.gameservices.events.PlayerIconEvent;
import com.elsarix.extension.gameservices.objects.Player;
import com.elsarix.extension.gameservices.utils.Errors;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PlayerIconLoader extends AsyncTask<Void, Void, Bitmap>
{
    public static final String TAG = "PlayerIconLoader";

    //----------------------------------------------------------------------------------------------
    //	VARIABLES
    //----------------------------------------------------------------------------------------------
    private Player               _player;
    private IExtensionContext _extContext;
    private InputStream in;
    private Context  _context;


    //----------------------------------------------------------------------------------------------
    //	METHODS
    //----------------------------------------------------------------------------------------------
    PlayerIconLoader( IExtensionContext extContext, Player player )
    {
        _player = player;
        _extContext = extContext;
        // Taken from the extension context at construction, so the context must already have an
        // activity.
        _context = _extContext.getActivity();
    }


    @Override
    protected Bitmap doInBackground( Void... params )
    {
        Bitmap bmp = null;
        try
        {
            // A malformed URL raises MalformedURLException, which is an IOException, so it is
            // caught below and produces the error event.
            URL url = new URL( _player.iconUrl );
            in = url.openConnection().getInputStream();

            // decodeStream returns null when the data is not a decodable image, which also leads
            // to the error event.
            bmp = BitmapFactory.decodeStream( in );
            in.close();
        }
        catch (IOException e)
        {
            Errors.handleException( e );
        }
        return bmp;
    }

    @Override
    protected void onPreExecute()
    {

    }


    /**
     * Always called, even if the doInBackground method fails
     */
    @Override
    protected void onPostExecute( Bitmap bmp )
    {
        // A null bitmap covers both a failed download and undecodable data; both produce the same
        // error message.
        if (bmp == null)
        {
            _extContext.dispatchEvent( "player:icon:error", PlayerIconEvent.formatForError( _player, "icon failed to load" ) );
        }
        else
        {
            _extContext.dispatchEvent( "player:icon:loaded", PlayerIconEvent.formatForEvent( _player, bmp ) );
        }

        // Cleared only after dispatch, so the finished task holds no reference to the extension or
        // the activity.
        _extContext = null;
        _context = null;
    }


}
