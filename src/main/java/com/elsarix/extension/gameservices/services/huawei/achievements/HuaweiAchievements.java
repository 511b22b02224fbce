/*
 * Bridges the extension's achievement requests to the Huawei games achievements client and reports
 * outcomes as string-named events through the shared extension context. Loading is asynchronous:
 * the task's success listener converts each platform achievement into the extension's own
 * achievement object and dispatches "achievements:loaded", while a failure dispatches
 * "achievements:error". Showing the UI registers this object as an activity-state listener before
 * launching the list activity, and onActivityResult unregisters it and reports the close. The
 * context reference is the only state, and dispose clears it, so the object must not be used
 * afterwards.
 */
package com.elsarix.extension.gameservices.services.huawei.achievements;

import android.content.Intent;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.DebugUtil;
import com.elsarix.core.utils.IActivityResultExtensionContext;
import com.elsarix.extension.gameservices.events.AchievementsEvent;
import com.elsarix.extension.gameservices.services.IAchievements;
import com.elsarix.extension.gameservices.services.huawei.HuaweiGameServiceUtils;
import com.elsarix.extension.gameservices.utils.Errors;
import com.elsarix.extension.gameservices.utils.Logger;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.jos.games.AchievementsClient;
import com.huawei.hms.jos.games.Games;
import com.huawei.hms.jos.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.List;

public class HuaweiAchievements
        extends ActivityStateListener
        implements IAchievements
{
    public static final String TAG = HuaweiAchievements.class.getSimpleName();
    /**
     * Tags the achievements list activity launch so onActivityResult can tell its result apart
     * from others routed through the same context, including the leaderboard UI code 98560001.
     */
    public static final int RC_DISPLAY_ACHIEVEMENTS_UI = 98560011;


    //
    //
    // CONSTRUCTOR
    //
    //

    public HuaweiAchievements( IActivityResultExtensionContext extensionContext )
    {
        _extContext = extensionContext;
    }


    /**
     * Pending task listeners still read the context when they fire, so disposing while a request
     * is in flight leaves them with a null context.
     */
    public void dispose()
    {
        _extContext = null;
    }


    //
    //
    // ACHIEVEMENTS
    //
    //

    public boolean isSupported()
    {
        return true;
    }

    public boolean canResetAchievements()
    {
        // Kept consistent with resetAchievements, which performs no reset.
        return false;
    }


    public void loadAchievements( Boolean forceReload )
    {
        // forceReload must be non-null: the ternary unboxes it here, outside the try block.
        Logger.d( TAG, "loadAchievements( %s )", forceReload ? "true" : "false" );
        try {
            AchievementsClient achievementsClient = Games.getAchievementsClient(_extContext.getActivity());

            // Query local or remote achievement information.
            Task<List<Achievement>> task = achievementsClient.getAchievementList(forceReload);
            // The method returns before either listener runs, so results reach the caller only as
            // events.
            task.addOnSuccessListener(achievements -> {
                Logger.d( TAG, "loadAchievements(): success: [%d]", achievements.size());

                // Fully qualified because the imported Huawei Achievement type has the same simple
                // name.
                ArrayList<com.elsarix.extension.gameservices.objects.Achievement> completedList = new ArrayList<>();
                for (Achievement achievement: achievements) {
                    completedList.add( HuaweiGameServiceUtils.fromAchievement(achievement) );
                }
                _extContext.dispatchEvent( "achievements:loaded", AchievementsEvent.formatAchievementsForEvent( completedList ) );
            })
            .addOnFailureListener(e -> {
                Logger.d( TAG, "loadAchievements(): failure: %s", e.getMessage());
                _extContext.dispatchEvent( "achievements:error", HuaweiGameServiceUtils.formatErrorForEvent(e) );
            });

        } catch (Exception e) {
            // Catches only synchronous failures, such as obtaining the client; failures of the
            // task itself go through the failure listener above.
            Errors.handleException(e);
        }
    }


    public void resetAchievements()
    {
        Logger.d( TAG, "resetAchievements()" );
    }

    public void achievementReveal( String achievementId )
    {
        Logger.d( TAG, "achievementReveal( %s )", achievementId );
        try {
            AchievementsClient achievementsClient = Games.getAchievementsClient( _extContext.getActivity() );
            // The returned task is not observed here or in the unlock and step calls below, so
            // none of them dispatches a success or error event.
            achievementsClient.visualize( achievementId );
        } catch (Exception e) {
            Errors.handleException(e);
        }
    }


    public void achievementUnlock( String achievementId )
    {
        Logger.d( TAG, "achievementUnlock( %s )", achievementId );
        try
        {
            AchievementsClient achievementsClient = Games.getAchievementsClient( _extContext.getActivity() );
            achievementsClient.reach( achievementId );
        }
        catch( Exception e )
        {
            Errors.handleException( e );
        }
    }

    public void achievementStepsSet( String achievementId, int steps )
    {
        Logger.d( TAG, "achievementStepsSet( %s, %d )", achievementId, steps );
        try
        {
            AchievementsClient achievementsClient = Games.getAchievementsClient( _extContext.getActivity() );
            // Setting maps to makeSteps, while the increment method below maps to grow.
            achievementsClient.makeSteps( achievementId, steps );
        }
        catch( Exception e )
        {
            Errors.handleException( e );
        }
    }

    public void achievementStepsIncrement( String achievementId, int steps )
    {
        Logger.d( TAG, "achievementStepsIncrement( %s, %d )", achievementId, steps );
        try
        {
            AchievementsClient achievementsClient = Games.getAchievementsClient( _extContext.getActivity() );
            achievementsClient.grow( achievementId, steps );
        }
        catch( Exception e )
        {
            Errors.handleException( e );
        }
    }

    public void displayAchievementsUI()
    {
        Logger.d( TAG, "displayAchievementsUI()" );
        try {
            AchievementsClient achievementsClient = Games.getAchievementsClient(_extContext.getActivity());

            // Obtain the achievement list activity view.
            Task<Intent> task = achievementsClient.getShowAchievementListIntent();
            task
                .addOnSuccessListener( intent -> {
                    // Registered before the launch so the result callback cannot arrive before
                    // this listener is in place.
                    _extContext.registerActivityStateListener(this);
                    _extContext.startActivityForResult(intent, RC_DISPLAY_ACHIEVEMENTS_UI);
                })
                .addOnFailureListener( e -> {
                    Errors.handleException( e );
                    // A closed event is still sent on failure so a caller waiting for the UI to
                    // close is released.
                    _extContext.dispatchEvent( "achievements:ui:closed", "" );
                });
        } catch (Exception e) {
            Errors.handleException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.d( TAG, "onActivityResult( %d, %d, %s )", requestCode, resultCode, (data == null ? "null" : DebugUtil.bundleToString( data.getExtras() ) ));

        // Results for other request codes are ignored, and this listener stays registered until
        // its own code arrives.
        if (requestCode == RC_DISPLAY_ACHIEVEMENTS_UI)
        {
            _extContext.unregisterActivityStateListener( this );
            _extContext.dispatchEvent( "achievements:ui:closed", "" );
        }
    }

    //
    //
    // VARIABLES
    //
    //

    private IActivityResultExtensionContext _extContext;

}
