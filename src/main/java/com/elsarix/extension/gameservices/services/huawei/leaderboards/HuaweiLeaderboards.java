/*
 * Bridges the extension's leaderboard requests to the Huawei games rankings client and reports
 * outcomes as string-named events through the shared extension context. Each query obtains a
 * client from the context's activity, starts a task and returns at once; the task's success
 * listener converts platform rankings and scores into the extension's Leaderboard and
 * LeaderboardScore objects and dispatches a "loaded" event, while its failure listener dispatches
 * the matching "error" event. Time-span names are converted to the numeric dimension the client
 * expects by a private helper. Showing the leaderboard UI registers this object as an
 * activity-state listener, and onActivityResult unregisters it and reports the close. dispose
 * clears the only state, the context reference.
 */
package com.elsarix.extension.gameservices.services.huawei.leaderboards;

import android.content.Intent;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.DebugUtil;
import com.elsarix.core.utils.IActivityResultExtensionContext;
import com.elsarix.extension.gameservices.events.LeaderboardEvent;
import com.elsarix.extension.gameservices.objects.Leaderboard;
import com.elsarix.extension.gameservices.objects.LeaderboardScore;
import com.elsarix.extension.gameservices.services.ILeaderboards;
import com.elsarix.extension.gameservices.services.huawei.HuaweiGameServiceUtils;
import com.elsarix.extension.gameservices.utils.Errors;
import com.elsarix.extension.gameservices.utils.Logger;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.jos.games.Games;
import com.huawei.hms.jos.games.RankingsClient;
import com.huawei.hms.jos.games.ranking.Ranking;
import com.huawei.hms.jos.games.ranking.RankingScore;
import com.huawei.hms.jos.games.ranking.ScoreSubmissionInfo;

import java.util.ArrayList;
import java.util.List;

public class HuaweiLeaderboards
        extends ActivityStateListener
        implements ILeaderboards
{
    public static final String TAG = HuaweiLeaderboards.class.getSimpleName();
    /**
     * Tags the leaderboard activity launch so onActivityResult can recognise its result; it
     * differs from the achievements UI code 98560011 used through the same kind of context.
     */
    public static final int RC_DISPLAY_LEADERBOARD_UI = 98560001;
    

    //
    //
    // CONSTRUCTOR
    //
    //

    public HuaweiLeaderboards( IActivityResultExtensionContext extensionContext )
    {
        _extContext = extensionContext;
    }


    /**
     * Any listener that fires after this call reads a null context.
     */
    public void dispose()
    {
        _extContext = null;
    }


    //
    //
    // LEADERBOARDS
    //
    //

    public boolean isSupported()
    {
        return true;
    }


    public void loadLeaderboards( Boolean forceReload )
    {
        // forceReload must be non-null, since the ternary unboxes it outside the try block.
        Logger.d( TAG, "loadLeaderboards( %s )", forceReload ? "true" : "false" );
        try {
            RankingsClient rankingsClient = Games.getRankingsClient(_extContext.getActivity());

            // Query local or remote ranking information.
            Task<List<Ranking>> task = rankingsClient.getRankingSummary(forceReload);
            task
                .addOnSuccessListener(rankings -> {
                    // A null list is treated as empty, so "leaderboards:loaded" is still
                    // dispatched with no entries.
                    Logger.d( TAG, "loadLeaderboards: onSuccess: [%d]", (rankings == null ? 0 : rankings.size()));

                    ArrayList<Leaderboard> leaderboards = new ArrayList<>();
                    if (rankings != null) {
                        for (Ranking ranking: rankings) {
                            leaderboards.add( HuaweiGameServiceUtils.leaderboardFromRanking(ranking) );
                        }
                    }

                    _extContext.dispatchEvent( "leaderboards:loaded", LeaderboardEvent.formatLeaderboardsForEvent( leaderboards ) );
                })
                .addOnFailureListener(e -> {
                    Logger.d( TAG, "loadLeaderboards: onFailure: %s", e.getMessage() );
                    _extContext.dispatchEvent( "leaderboards:error", HuaweiGameServiceUtils.formatErrorForEvent(e) );
                });

        } catch (Exception e) {
            Errors.handleException(e);
        }
    }


    public void loadTopScores( String leaderboardId, int scopeId, String timeSpan, String resultsType, Boolean forceReload )
    {
        Logger.d( TAG,
                  "loadTopScores( %s, %d, %s, %s, %s )",
                  leaderboardId,
                  scopeId,
                  timeSpan,
                  resultsType,
                  (forceReload ? "true" : "false")
        );
        try {
            RankingsClient rankingsClient = Games.getRankingsClient(_extContext.getActivity());

            // Query local or remote ranking information.
            Task<RankingsClient.RankingScores> task = rankingsClient.getRankingTopScores(leaderboardId, timeDimensionFromSpan(timeSpan), scopeId, forceReload);
            task
                .addOnSuccessListener(rankingScores -> {
                    // Logs -1 when the score list is null; rankingScores itself is assumed
                    // non-null.
                    Logger.d( TAG, "loadTopScores: onSuccess: [%d]", (rankingScores.getRankingScores() == null ? -1 : rankingScores.getRankingScores().size()));

                    ArrayList<LeaderboardScore> scores = new ArrayList<>();
                    // The leaderboard is built even when the score list is null, so the event
                    // carries its metadata with an empty score list.
                    Leaderboard leaderboard = HuaweiGameServiceUtils.leaderboardFromRanking(rankingScores.getRanking());
                    if (rankingScores.getRankingScores() != null) {
                        for (RankingScore score: rankingScores.getRankingScores()) {
                            scores.add( HuaweiGameServiceUtils.fromRankingScore(score) );
                        }
                    }

                    _extContext.dispatchEvent("leaderboard:topscores:loaded", LeaderboardEvent.formatScoresForEvent(leaderboard, scores));
                })
                .addOnFailureListener(e -> {
                    Logger.d( TAG, "loadTopScores: onFailure: %s", e.getMessage() );
                    _extContext.dispatchEvent( "leaderboard:topscores:error", HuaweiGameServiceUtils.formatErrorForEvent(e) );
                });

        } catch (Exception e) {
            Errors.handleException(e);
        }
    }


    /**
     * Only logs: no query runs and no event is dispatched, so a caller waiting for a result
     * receives nothing.
     */
    public void loadScores( String leaderboardId, int maxResults, int rank, String timeSpan, String collection, Boolean forceReload )
    {
        Logger.d( TAG, "loadScores( %s, %d, %d, %s, %s, %s )", leaderboardId, maxResults, rank, timeSpan, collection, (forceReload ? "true" : "false") );
    }


    public void loadPlayerCenteredScores( String leaderboardId, int maxResults, String timeSpan, String collection, Boolean forceReload )
    {
        Logger.d( TAG, "loadPlayerCenteredScores( %s, %d, %s, %s, %s )", leaderboardId, maxResults, timeSpan, collection, (forceReload ? "true" : "false") );
        try {
            RankingsClient rankingsClient = Games.getRankingsClient(_extContext.getActivity());

            // Query local or remote ranking information.
            Task<RankingsClient.RankingScores> task = rankingsClient.getPlayerCenteredRankingScores( leaderboardId, timeDimensionFromSpan(timeSpan), maxResults, forceReload );
            task.addOnSuccessListener(rankingScores -> {
                Logger.d( TAG, "loadPlayerCenteredScores: onSuccess" );

                ArrayList<LeaderboardScore> scores = new ArrayList<>();
                Leaderboard leaderboard = HuaweiGameServiceUtils.leaderboardFromRanking(rankingScores.getRanking());
                if (rankingScores.getRankingScores() != null) {
                    for (RankingScore score: rankingScores.getRankingScores())
                    {
                        scores.add( HuaweiGameServiceUtils.fromRankingScore(score) );
                    }
                }

                _extContext.dispatchEvent( "leaderboard:playercenteredscores:loaded", LeaderboardEvent.formatScoresForEvent( leaderboard, scores ) );
            })
            .addOnFailureListener(e -> {
                Logger.d( TAG, "loadPlayerCenteredScores: onFailure: %s", e.getMessage() );
                _extContext.dispatchEvent( "leaderboard:playercenteredscores:error", HuaweiGameServiceUtils.formatErrorForEvent(e) );
            });

        } catch (Exception e) {
            Errors.handleException(e);
        }
    }


    public void loadPlayerScore( String leaderboardId, String timeSpan, String collection )
    {
        Logger.d( TAG, "loadPlayerScore( %s, %s, %s )", leaderboardId, timeSpan, collection );
        try {
            RankingsClient rankingsClient = Games.getRankingsClient(_extContext.getActivity());

            // Query the current player's ranking score.
            Task<RankingScore> task = rankingsClient.getCurrentPlayerRankingScore(leaderboardId, timeDimensionFromSpan(timeSpan));
            task
                .addOnSuccessListener(rankingScore -> {
                    Logger.d( TAG, "loadPlayerCenteredScores: onSuccess" );

                    ArrayList<LeaderboardScore> scores = new ArrayList<>();
                    // The single score is wrapped in a list so the same score formatter used by
                    // the other queries can be reused.
                    scores.add( HuaweiGameServiceUtils.fromRankingScore( rankingScore ) );

                    // The leaderboard is null because this query returns only a score.
                    _extContext.dispatchEvent( "leaderboard:playerscore:loaded", LeaderboardEvent.formatScoresForEvent( null, scores ) );
                })
                .addOnFailureListener(e -> {
                    Logger.d( TAG, "loadPlayerCenteredScores: onFailure: %s", e.getMessage() );
                    _extContext.dispatchEvent( "leaderboard:playerscore:error", HuaweiGameServiceUtils.formatErrorForEvent(e) );
                });

        } catch (Exception e) {
            Errors.handleException(e);
        }
    }

    // Maps a time span name to the Huawei time dimension (0 daily, 1 weekly, 2 all time)
    private int timeDimensionFromSpan(String timeSpan)
    {
        // Example: "weekly" gives 1, while "monthly" matches no case and falls through to the
        // default, giving 2 like "alltime".
        int time;
        // Switching on a String calls its hashCode, so a null timeSpan throws NullPointerException
        // here, which the calling method's catch handles.
        switch (timeSpan) {
            case "daily":
                time = 0;
                break;
            case "weekly":
                time = 1;
                break;
            case "alltime":
            default:
                time = 2;
                break;
        }
        return time;
    }


    public void submitScore( String leaderboardId, long score, String extraData )
    {
        Logger.d( TAG, "submitScore( %s, %d, %s )", leaderboardId, score, extraData);
        // A null or empty id returns before any client call, and no error event is dispatched for
        // it.
        if (leaderboardId == null || leaderboardId.length() == 0)
        {
            Logger.d( TAG, "submitScore:: INVALID LEADERBOARD ID" );
            return;
        }
        try
        {
            RankingsClient rankingsClient = Games.getRankingsClient( _extContext.getActivity() );
            // extraData is forwarded unchanged; the returned submission info is discarded and
            // success is reported with an empty payload.
            Task<ScoreSubmissionInfo> task = rankingsClient.submitScoreWithResult(leaderboardId, score, extraData);
            task
                .addOnSuccessListener( scoreSubmissionInfo -> {
                    Logger.d( TAG, "submitScore:: success" );
                    _extContext.dispatchEvent( "leaderboard:submitscore:success", "" );
                })
                .addOnFailureListener( e -> {
                    Logger.d( TAG, "submitScore:: failed: %s", e.getMessage() );
                    _extContext.dispatchEvent( "leaderboard:submitscore:error", HuaweiGameServiceUtils.formatErrorForEvent(e) );
                });
        }
        catch( Exception e )
        {
            Errors.handleException( e );
        }
    }


    public void displayLeaderboardUI( String leaderboardId )
    {
        Logger.d( TAG, "displayLeaderboardUI( %s )", leaderboardId );
        try
        {
            RankingsClient rankingsClient = Games.getRankingsClient( _extContext.getActivity() );
            // Obtain the leaderboard activity view.
            Task<Intent> task = rankingsClient.getRankingIntent(leaderboardId);

            task
                .addOnSuccessListener( intent -> {
                    // Registered before the launch so the result callback cannot be missed.
                    _extContext.registerActivityStateListener(this);
                    _extContext.startActivityForResult(intent, RC_DISPLAY_LEADERBOARD_UI);
                })
                .addOnFailureListener( e -> {
                    Errors.handleException( e );
                    // A closed event is still sent on failure so a caller waiting for the UI to
                    // close is released.
                    _extContext.dispatchEvent( "leaderboard:ui:closed", "" );
                });
        }
        catch( Exception e )
        {
            Errors.handleException( e );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.d( TAG, "onActivityResult( %d, %d, %s )", requestCode, resultCode, (data == null ? "null" : DebugUtil.bundleToString( data.getExtras() ) ));

        // Results for other request codes are ignored, leaving this listener registered until its
        // own code returns.
        if (requestCode == RC_DISPLAY_LEADERBOARD_UI)
        {
            _extContext.unregisterActivityStateListener( this );
            _extContext.dispatchEvent( "leaderboard:ui:closed", "" );
        }
    }


    //
    //
    // VARIABLES
    //
    //

    private IActivityResultExtensionContext _extContext;

}
