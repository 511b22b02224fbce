/*
 * Adapts Huawei Mobile Services game sign-in and player APIs to the extension's IGameService
 * contract, and reports most asynchronous outcomes by dispatching named string events through the
 * extension context rather than through return values. initialiseService must run first: it
 * initialises AppGallery Connect from the bundled config file when one exists, then the Jos apps
 * client, and on success checks for a current player before dispatching "initialised". signIn
 * either launches the interactive sign-in activity, whose result comes back through
 * onActivityResult, or tries a silent sign-in. Both successful paths end in completeSignInProcess,
 * which caches the account and player that getPlayer, loadPlayer and sign-out read or clear.
 * dispose nulls the shared context, so methods that call _extContext must not run after it.
 */
package com.elsarix.extension.gameservices.services.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.DebugUtil;
import com.elsarix.core.utils.IActivityResultExtensionContext;
import com.elsarix.extension.gameservices.events.GameServicesEvent;
import com.elsarix.extension.gameservices.events.PlayerEvent;
import com.elsarix.extension.gameservices.services.IAchievements;
import com.elsarix.extension.gameservices.services.IAuthUtil;
import com.elsarix.extension.gameservices.services.IGameService;
import com.elsarix.extension.gameservices.services.ILeaderboards;
import com.elsarix.extension.gameservices.services.IPlayers;
import com.elsarix.extension.gameservices.services.IQuests;
import com.elsarix.extension.gameservices.services.ISavedGames;
import com.elsarix.extension.gameservices.services.IScreenRecording;
import com.elsarix.extension.gameservices.services.ITurnBasedMultiplayer;
import com.elsarix.extension.gameservices.services.Service;
import com.elsarix.extension.gameservices.services.huawei.achievements.HuaweiAchievements;
import com.elsarix.extension.gameservices.services.huawei.leaderboards.HuaweiLeaderboards;
import com.elsarix.extension.gameservices.utils.Errors;
import com.elsarix.extension.gameservices.utils.Logger;
import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.HuaweiMobileServicesUtil;
import com.huawei.hms.jos.AntiAddictionCallback;
import com.huawei.hms.jos.AppParams;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.jos.JosAppsClient;
import com.huawei.hms.jos.games.Games;
import com.huawei.hms.jos.games.PlayersClient;
import com.huawei.hms.jos.games.player.Player;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AccountAuthResult;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.utils.ResourceLoaderUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements AntiAddictionCallback so that initialiseService can pass this instance into
 * AppParams, which routes play-time notifications to onExit.
 */
public class HuaweiGameService extends ActivityStateListener implements IGameService, AntiAddictionCallback
{
    public static final String TAG = HuaweiGameService.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult in signIn and compared in onActivityResult to
     * pick out the sign-in result, so it must differ from any other request code routed through
     * the same extension context.
     */
    public static final int RC_HUAWEI_SIGN_IN_INTENT = 90302;


    /**
     * Supplies the activity, starts activities for result and dispatches every event; dispose sets
     * it to null.
     */
    IActivityResultExtensionContext _extContext;

    private Service _service;
    /**
     * Reset to false at the start of each initialiseService call and set to true only by the init
     * success listener, so it reads false while initialisation is pending or after it failed.
     */
    private boolean _initialised = false;
    /**
     * Written only from asynchronous callbacks (init, sign-in, sign-out), so its value can change
     * between calls without any method being invoked.
     */
    boolean _isSignedIn = false;
    /**
     * Cached by completeSignInProcess together with _player and cleared by signOut and disconnect;
     * fromPlayer copies it into the player's service data.
     */
    private AuthAccount _authAccount;
    private Player _player;

    /**
     * Created lazily on first access and then reused for the life of this service.
     */
    private HuaweiLeaderboards _leaderboards = null;
    private HuaweiAchievements _achievements = null;


    public HuaweiGameService( IActivityResultExtensionContext context )
    {
        _extContext = context;
    }


    /**
     * Builds the sign-in parameters used for games.
     */
    private AccountAuthParams getHuaweiIdParams()
    {
        // A new parameter object is built on every call from the default game auth request, so
        // signIn, signOut and disconnect all build their auth service the same way.
        return new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME).createParams();
    }

    /**
     * Checks if the configuration file exists.
     *
     * @param context The context object should be of the activity
     * @return True if it exists, false if not.
     */
    private boolean configurationFileExists( Context context )
    {
        try
        {
            // The stream is opened only to test that the asset exists and is closed at once;
            // initialiseService opens its own stream for the options builder.
            InputStream inputStream = context.getAssets().open("agconnect-services.json");
            inputStream.close();
            return true;
        }
        catch (IOException e)
        {
            // A missing asset ends here as an IOException, so a stack trace is printed even when
            // the file is simply not bundled.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean initialiseService( Service service )
    {
        Logger.d( TAG, "initialiseService()" );
        // Cleared before the asynchronous init starts, so isInitialised reports false until the
        // success listener runs.
        _initialised = false;
        _service = service;
        try
        {

            Context context = _extContext.getActivity();
            // The application is registered before any HMS client is created below.
            HuaweiMobileServicesUtil.setApplication( _extContext.getActivity().getApplication() );


            // Without the config file this step is skipped and initialisation continues with the
            // Jos client only.
            if (configurationFileExists(context))
            {
                // Opens a second stream because the one used by configurationFileExists is already
                // closed.
                AGConnectInstance.initialize(context, new AGConnectOptionsBuilder().setInputStream(context.getAssets().open (
                        "agconnect-services.json")));
            }


            AccountAuthParams authParams = AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME;
            JosAppsClient appsClient = JosApps.getJosAppsClient( _extContext.getActivity() );
            // Sets the resource loader's context to the activity before the client is initialised.
            ResourceLoaderUtil.setmContext( _extContext.getActivity() );

            // Passing this as the callback connects anti-addiction notifications to onExit; the
            // outcome arrives later as "initialised" or "initialised_error", not through the
            // return value.
            appsClient.init( new AppParams( authParams, this ) )
                    .addOnSuccessListener( v -> {

                                                   Logger.d( TAG, "initialiseService::onSuccessListener()" );
                                                   // Set before the current-player check, so
                                                   // isInitialised already returns true while that
                                                   // check is still pending.
                                                   _initialised = true;

                                                   // Check whether a player is already signed in
                                                   PlayersClient playersClient = Games.getPlayersClient( _extContext.getActivity() );
                                                   playersClient.getCurrentPlayer()
                                                           .addOnCompleteListener(
                                                                   new OnCompleteListener<Player>()
                                                                   {
                                                                       @Override
                                                                       public void onComplete( Task<Player> task )
                                                                       {
                                                                           // A successful getCurrentPlayer task counts as
                                                                           // already signed in; _player is not filled here, so
                                                                           // getPlayer will fetch it on demand. "initialised"
                                                                           // is dispatched whether or not this check succeeds.
                                                                           _isSignedIn = task.isSuccessful();
                                                                           Logger.d( TAG, "initialiseService::getCurrentPlayer(): %b", _isSignedIn );
                                                                           _extContext.dispatchEvent( "initialised", "" );
                                                                       }
                                                                   }
                                                           );

                                               }
                       )
                    .addOnFailureListener( e -> {

                        // On failure _initialised stays false and listeners receive the converted
                        // status code with the exception message.
                        int code = HuaweiGameServiceUtils.getStatusCodeForException( e );
                        Logger.d( TAG, "initialiseService::onFailureListener( [%d:%s] )", code, e.getMessage() );
                        _extContext.dispatchEvent( "initialised_error", GameServicesEvent.formatForErrorEvent( code, e.getMessage() ) );

                                           }
                                         );

            // True means the init request was started, not that it succeeded.
            return true;
        }
        catch (Exception e)
        {
            // Only exceptions thrown while starting the requests reach here; they return false and
            // dispatch no event.
            Errors.handleException( e );
        }
        return false;
    }


    @Override
    public boolean isInitialised()
    {
        return _initialised;
    }

    @Override
    public void dispose()
    {
        _extContext = null;
        _service = null;
    }



    @Override
    public boolean isSignedIn()
    {
        return _isSignedIn;
    }


    @Override
    public void loadInvites()
    {

    }
    @Override
    public boolean signIn( boolean silent )
    {
        Logger.d( TAG, "signIn( %b )", silent );
        // Read before the try block, so this call runs outside the exception handler below.
        Activity activity = _extContext.getActivity();
        try
        {
            // The sign-in UI is shown only when not yet signed in and not silent; a silent
            // request, or any request while already signed in, takes the silent branch instead.
            if (!_isSignedIn && !silent)
            {
                // Show the UI first time we sign in
                Intent signInIntent = AccountAuthManager.getService( activity, getHuaweiIdParams() ).getSignInIntent();
                // The result returns through onActivityResult with this request code, which then
                // calls completeSignInProcess.
                _extContext.startActivityForResult( signInIntent, RC_HUAWEI_SIGN_IN_INTENT );
            }
            else
            {
                // attempt to sign in but don't show the UI
                AccountAuthManager.getService( activity, getHuaweiIdParams() )
                        .silentSignIn()
                        .addOnSuccessListener( authAccount -> {
                                                   // The sign-in is successful, and the authAccount object that indicates the signed-in account is obtained.
                                                   Logger.d( TAG, "signIn(silently): Authentication succeeded." );
										           // Authentication alone does not dispatch success;
										           // the game player is fetched first in
										           // completeSignInProcess.
										           completeSignInProcess(authAccount);
                                               }
                                             )
                        .addOnFailureListener( e -> {
							
                                                   // The silent sign-in failed.
                                                   int code = HuaweiGameServiceUtils.getStatusCodeForException( e );
                                                   Logger.d( TAG, "signIn(silently): FAILED: %d", code );
												   // A failed silent attempt clears the flag even if it
												   // was set earlier.
												   _isSignedIn = false;
                                                   _extContext.dispatchEvent( "signin:failed",  GameServicesEvent.formatForErrorEvent(HuaweiGameServiceUtils.getStatusCodeForException( e ), e.getMessage() ) );
                                               }
                                             );
            }
            // True only means a sign-in attempt was started; success or failure arrives later as
            // an event.
            return true;
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

        return false;
    }

    /**
     * Shared second stage of both sign-in paths: it fetches the game player for the authenticated
     * account and only then reports the sign-in result.
     */
    private void completeSignInProcess( AuthAccount authAccount )
    {
        Logger.d( TAG, "completeSignInProcess()" );
        Games.getPlayersClient( _extContext.getActivity() )
                .getGamePlayer()
                .addOnSuccessListener( p -> {
					
							// The account and player are assigned before any logging call, so an
							// exception raised while logging still leaves them cached and does not
							// stop the success event.
							try {
								Logger.d( TAG, "completeSignInProcess(): SUCCESS" );
								
								_authAccount = authAccount;
								_player = p;
								
								// Logs only whether an access token exists, never its value.
								Logger.d( TAG, "player: accessToken: %s", (_player.getAccessToken() == null ? "null" : "<hidden>") );
								Logger.d( TAG, "player: displayName: %s", _player.getDisplayName() );
								Logger.d( TAG, "player: unionId: %s", _player.getUnionId() );
								Logger.d( TAG, "player: openId: %s", _player.getOpenId() );
								Logger.d( TAG, "player: playerId: %s", _player.getPlayerId() );
								Logger.d( TAG, "player: image: %s", (_player.getHiResImageUri() == null ? "null" : _player.getHiResImageUri().toString()) );
								Logger.d( TAG, "player: icon: %s", (_player.getIconImageUri() == null ? "null" : _player.getIconImageUri().toString()) );
								Logger.d( TAG, "player: player sign: %s", _player.getPlayerSign() );
			
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// Set after the cache is filled, so handlers of "signin:success" can
							// read the player at once through getPlayer.
							_isSignedIn = true;
							_extContext.dispatchEvent( "signin:success", "" );
				})
				.addOnFailureListener( e -> {
					int code = HuaweiGameServiceUtils.getStatusCodeForException( e );
					Logger.d( TAG, "completeSignInProcess(): FAILED: %d", code );
					// On failure only the flag is cleared; any account and player cached by an
					// earlier sign-in remain.
					_isSignedIn = false;
					_extContext.dispatchEvent( "signin:failed",  GameServicesEvent.formatForErrorEvent(HuaweiGameServiceUtils.getStatusCodeForException( e ), e.getMessage() ) );
					} );
    }

    @Override
    public boolean signOut()
    {
        Logger.d( TAG, "signOut()" );
        // When not signed in, nothing is requested, no event is dispatched and the method returns
        // false.
        if (isSignedIn())
        {
            AccountAuthManager.getService( _extContext.getActivity(), getHuaweiIdParams() )
                    .signOut()
                    .addOnCompleteListener( task -> {
                        Logger.d(TAG, "signOut():complete");
                        _authAccount = null;
                        _player = null;
                        _isSignedIn = false;
                        _extContext.dispatchEvent( "signout:success", "" );
                    });
            return true;
        }
        return false;
    }

    @Override
    public boolean disconnect()
    {
        Logger.d( TAG, "disconnect()" );
        // Performs the same HMS sign-out as signOut and dispatches the same "signout:success"
        // event.
        if (isSignedIn())
        {
            AccountAuthManager.getService( _extContext.getActivity(), getHuaweiIdParams() )
                    .signOut()
                    .addOnCompleteListener( task -> {
                        Logger.d(TAG, "disconnect():complete");
                        _authAccount = null;
                        _player = null;
                        _isSignedIn = false;
                        _extContext.dispatchEvent( "signout:success", "" );
                    });
            return true;
        }
        return false;
    }

    @Override
    public com.elsarix.extension.gameservices.objects.Player getPlayer()
    {
        Logger.d( TAG, "getPlayer()" );
        // Returns a conversion of the cached player; without a cache it starts a fetch that fills
        // _player and returns null, so a later call returns the player once that fetch has
        // succeeded. No event is dispatched for this fetch.
        if (_player != null)
        {
            return HuaweiGameServiceUtils.fromPlayer( _player, _authAccount );
        }

        Games.getPlayersClient( _extContext.getActivity() )
                .getGamePlayer()
                .addOnSuccessListener( (p) -> {
                                            Logger.d( TAG, "getPlayer(): SUCCESS" );
                                            _player = p;
                                        }
                                              )
                .addOnFailureListener( e -> {
                                            int code = HuaweiGameServiceUtils.getStatusCodeForException( e );
                                            Logger.d( TAG, "getPlayer(): FAILED: %d", code );
                                        }
						);
        return null;
    }


    @Override
    public boolean loadPlayer()
    {
        Logger.d( TAG, "loadPlayer()" );
        // Unlike getPlayer, this refuses when not signed in and reports the result as a
        // "player:loaded" or "player:error" event.
        if (isSignedIn())
        {
            Games.getPlayersClient( _extContext.getActivity() )
                    .getGamePlayer()
                    .addOnSuccessListener( (p) -> {
                                                Logger.d( TAG, "getPlayer(): SUCCESS" );
                                                _player = p;
									 // Refreshes the cache, so later getPlayer calls return this
									 // player directly.
									 _extContext.dispatchEvent( "player:loaded", PlayerEvent.formatForEvent( HuaweiGameServiceUtils.fromPlayer(_player,_authAccount) ) );
                                            }
                                                )
                    .addOnFailureListener( e -> {
                                               int code = HuaweiGameServiceUtils.getStatusCodeForException( e );
                                               Logger.d( TAG, "getPlayer(): FAILED: %d", code );

								   // Falls back to a fixed message when no exception object is
								   // supplied.
								   _extContext.dispatchEvent( "player:error", PlayerEvent.formatForError( code, (e==null)?"Unknown error":e.getLocalizedMessage() ) );

                                        }
                                         );
            return true;
        }
        return false;
    }



    @Override
    public boolean loadPlayerIcon( com.elsarix.extension.gameservices.objects.Player player )
    {
        Logger.d( TAG, "loadPlayerIcon( %s )", player.iconUrl );
        // Runs asynchronously; the icon arrives as a "player:icon:loaded" or "player:icon:error"
        // event.
        new PlayerIconLoader( _extContext, player ).execute();
        return true;
    }

    @Override
    public ILeaderboards leaderboards()
    {
        // The instance keeps the extension context it was given at creation time.
        if (_leaderboards == null)
        {
            _leaderboards = new HuaweiLeaderboards( _extContext );
        }
        return _leaderboards;
    }

    @Override
    public IAchievements achievements()
    {
        if (_achievements == null)
        {
            _achievements = new HuaweiAchievements( _extContext );
        }
        return _achievements;
    }

    @Override
    public IAuthUtil authUtil()
    {
        // Callers receive null from this accessor and from the other optional-feature accessors
        // below, and false from register and showUI.
        return null;
    }

    @Override
    public IPlayers players()
    {
        return null;
    }

    @Override
    public IQuests quests()
    {
        return null;
    }

    @Override
    public IScreenRecording recording()
    {
        return null;
    }

    @Override
    public boolean register()
    {
        return false;
    }

    @Override
    public ISavedGames savedGames()
    {
        return null;
    }

    @Override
    public boolean showUI( String uiType )
    {
        return false;
    }

    @Override
    public ITurnBasedMultiplayer turnBasedMultiplayer()
    {
        return null;
    }


    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        Logger.d( TAG, "onActivityResult( %d, %d, %s )", requestCode, resultCode, (data == null) ? "null" : DebugUtil.bundleToString( data.getExtras() ) );

        // Results for any other request code are ignored.
        if (RC_HUAWEI_SIGN_IN_INTENT == requestCode)
        {
            if (data == null)
            {
                // With no intent there is no sign-in result to read, so failure is reported with
                // code -1.
                _extContext.dispatchEvent( "signin:failed", GameServicesEvent.formatForErrorEvent( -1, "No data returned" ) );
                return;
            }

            // The sign-in result arrives as a JSON string in this intent extra and is parsed
            // below.
            String jsonSignInResult = data.getStringExtra( "HUAWEIID_SIGNIN_RESULT" );
            if (TextUtils.isEmpty( jsonSignInResult ))
            {
                _extContext.dispatchEvent( "signin:failed", GameServicesEvent.formatForErrorEvent( -1, "Sign-in result not available" ) );
                return;
            }

            // Sign-in authorization information can be obtained from the intent.
            try
            {
                AccountAuthResult signInResult = new AccountAuthResult().fromJson( jsonSignInResult );
                Logger.d( TAG, "onActivityResult(): sign in result: [%d] %s", signInResult.getStatus().getStatusCode(), signInResult.toJson() );
                // A non-zero status is mapped through convertStatusCode before dispatch; for
                // example 7005 is reported as 10, while codes with no case, such as 7003, pass
                // through unchanged.
                if (signInResult.getStatus().getStatusCode() == 0)
                {
                    // The sign-in is successful, and the signed-in account is obtained.
                    completeSignInProcess( signInResult.getAccount() );
                }
                else
                {
                    // The sign-in fails. Find the error code from the status code and handle the error.
                    _extContext.dispatchEvent( "signin:failed", GameServicesEvent.formatForErrorEvent( HuaweiGameServiceUtils.convertStatusCode( signInResult.getStatus().getStatusCode()), signInResult.getStatus().getStatusMessage() ) );
                }
            }
            catch (Exception e)
            {
                // The sign-in result could not be read.
                Errors.handleException( e );
                // A result that cannot be parsed is reported with code -1 after the exception is
                // handled.
                _extContext.dispatchEvent( "signin:failed", GameServicesEvent.formatForErrorEvent( -1, "Failed to read account information") );
            }
        }

    }


    /**
     * It is called when the user exceeds the normal playing time.
     */
    public void onExit()
    {
        Logger.d( TAG, "onExit()" );
        // Forwards the anti-addiction notification as an event with an empty payload.
        _extContext.dispatchEvent( "addiction_prevention", "" );
    }

}
