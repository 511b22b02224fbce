package com.elsarix.extension.gameservices.services.huawei;

import com.elsarix.extension.gameservices.objects.Achievement;
import com.elsarix.extension.gameservices.objects.Leaderboard;
import com.elsarix.extension.gameservices.objects.LeaderboardScore;
import com.elsarix.extension.gameservices.objects.Player;
import com.elsarix.extension.gameservices.utils.Errors;
import com.elsarix.extension.gameservices.utils.Logger;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.jos.games.ranking.Ranking;
import com.huawei.hms.jos.games.ranking.RankingScore;
import com.huawei.hms.support.account.result.AuthAccount;

import org.json.JSONObject;

/**
 * Converts HMS game objects and status codes into the extension's own objects and codes.
 */
public class HuaweiGameServiceUtils
{
    public static final String TAG = HuaweiGameServiceUtils.class.getSimpleName();


    /**
     * Retrieves the status code from the exception passed in
     *
     * @param e Exception to retrieve code from
     * @return Corresponding GamesStatusCode
     */
    public static int getStatusCodeForException( Exception e )
    {
        // A null exception yields the generic code 1, the same as any exception that is not an
        // ApiException.
        if (e == null)
        {
            // this must return an error as the exception should always
            // be valid
            return 1;
        }

        if (e instanceof ApiException)
        {
            int code = ((ApiException) e).getStatusCode();
            return convertStatusCode( code );
        }
        return 1;
    }

    /**
     * Maps a Huawei status code int to a actionscript friendly int
     */
    public static int convertStatusCode( int code )
    {
        // Only the listed codes are remapped, with 7001 and 7006 both becoming 1. Every other
        // code, including the cases that return themselves, passes through unchanged.
        switch (code)
        {
            case 7001:
                return 1;

            case 7002:
                return 7;

            case 7005:
                return 10;

            case 7006:
                return 1;

            case 7013:
                return 4;

            case 7018:
                return 7018;

            case 7500:
                return code;

        }

        return code;
    }


    /**
     * Converts HMS Player objects into an Actionscript Player object
     *
     * @param p HMS player object
     * @return The corresponding Kits player object
     */
    public static Player fromPlayer( com.huawei.hms.jos.games.player.Player p )
    {
        return fromPlayer( p, null );
    }

    /**
     * Converts HMS Player objects into an Actionscript Player object
     *
     * @param p HMS player object
     * @return The corresponding Kits player object
     */
    public static Player fromPlayer( com.huawei.hms.jos.games.player.Player p, AuthAccount authAccount )
    {
        if (p == null)
        {
            return null;
        }

        // If reading any field throws, the error is handled and the partly filled player is still
        // returned instead of null.
        Player player = new Player();
        try
        {
            player.id = p.getOpenId();
            player.teamPlayerId = p.getUnionId();
            player.playerId = p.getPlayerId();

            player.alias = p.getDisplayName();
            // HMS has a single display name, so alias and displayName always hold the same value.
            player.displayName = p.getDisplayName();

            player.title = "";      // no title for HMS players

            if (p.hasIconImage())
            {
                player.iconUrl = p.getIconImageUri().toString();
            }
            if (p.hasHiResImage())
            {
                player.imageUrl = p.getHiResImageUri().toString();
            }

            player.serviceData.putOpt("openId",p.getOpenId());
            player.serviceData.putOpt("openIdSign",p.getOpenIdSign());
            player.serviceData.putOpt("unionId",p.getUnionId());
            // The access token is passed into serviceData, unlike the log output, which hides it.
            player.serviceData.putOpt("accessToken", p.getAccessToken());

            if (authAccount != null)
            {
                // The account avatar is used only as a fallback when the player has no icon image.
                if (authAccount.getAvatarUriString() != null && player.iconUrl == null)
                {
                    player.iconUrl = authAccount.getAvatarUriString();
                }
                player.serviceData.putOpt("authAccount", authAccount.toJsonObject());
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

        return player;
    }


    /**
     * Formats an exception into json to be dispatched to the AS3 code. Dispatches only code and message
     */
    public static String formatErrorForEvent( Exception e )
    {
        // A null exception gives code -1 and "Unknown error"; if building the JSON fails, "{}" is
        // returned.
        try
        {
            JSONObject o = new JSONObject();
            if (e != null)
            {
                o.putOpt( "code", getStatusCodeForException( e ) );
                o.putOpt( "message", e.getMessage() );
            }
            else
            {
                o.put( "code", -1 );
                o.put( "message", "Unknown error" );
            }
            return o.toString();
        }
        catch (Exception e2)
        {
            e2.printStackTrace();
        }
        return "{}";
    }


    // MARK: Achievements


    /**
     * Converts a achievement object into an AS3 object
     *
     * @param a Achievement
     * @return a AS3 Achievement object
     */
    public static Achievement fromAchievement( com.huawei.hms.jos.games.achievement.Achievement a )
    {
        // If reading fails, the partly filled achievement is returned; missing thumbnails become
        // "" rather than null.
        Achievement achievement = new Achievement();

        try {


            Logger.d( TAG, "fromAchievement: [name: %s type: %d state: %d]",a.getDisplayName(), a.getType(), a.getState());
            achievement.id = a.getId();
            achievement.name = a.getDisplayName();
            achievement.description = a.getDescInfo();
            // Points are always 0.
            achievement.points = 0;
            achievement.type = achievementType( a.getType() );
            achievement.state = achievementState( a.getState() );
            achievement.iconUnlockedUrl = (a.getReachedThumbnailUri()==null) ? "" : a.getReachedThumbnailUri().toString();
            achievement.iconLockedUrl = (a.getVisualizedThumbnailUri()==null) ? "" : a.getVisualizedThumbnailUri().toString();
            achievement.currentSteps = a.getReachedSteps();
            achievement.totalSteps = a.getAllSteps();

        }
        catch (Exception e) {
            Errors.handleException( null, e);
        }

        return achievement;
    }

    private static int achievementType( int type )
    {
        // Type 2 maps to 1; 1 and any unknown type map to 0.
        switch ( type) {
            case 1:
            default:
                return 0;
            case 2:
                return 1;
        }
    }

    private static int achievementState( int state )
    {
        // States 0 and 3 map to 0, 1 maps to 1, and 2 or any unknown state maps to 2.
        switch (state) {
            case 0:
            case 3:
                return 0;
            case 1:
                return 1;
            case 2:
            default:
                return 2;
        }
    }




    // MARK: Leaderboards


    /**
     * Converts a HMS leaderboard object into an AS3 leaderboard object
     *
     * @param ranking HMS ranking
     * @return A AS3 leaderboard object
     */
    public static Leaderboard leaderboardFromRanking( Ranking ranking )
    {
        Leaderboard leaderboard = new Leaderboard();

        leaderboard.id = ranking.getRankingId();
        leaderboard.displayName = ranking.getRankingDisplayName();
        leaderboard.scoreOrder = leaderboardScoreOrder( ranking.getRankingScoreOrder() );
        leaderboard.imageUrl = (ranking.getRankingImageUri()==null) ? "" : ranking.getRankingImageUri().toString();


        return leaderboard;
    }

    private static String leaderboardScoreOrder( int order )
    {
        // Only order 1 is "largest:first"; every other value is treated as "smallest:first".
        switch (order)
        {
            case 1:
                return "largest:first";
        }
        return "smallest:first";
    }



    // MARK: Leaderboard Scores


    public static LeaderboardScore fromRankingScore( RankingScore leaderboardScore )
    {
        LeaderboardScore s = new LeaderboardScore();

        // A null owner gives a null player here, since fromPlayer returns null for null input.
        s.player = fromPlayer(leaderboardScore.getScoreOwnerPlayer());
        s.displayRank = leaderboardScore.getDisplayRank();
        s.displayScore = leaderboardScore.getRankingDisplayScore();
        s.rank = leaderboardScore.getPlayerRank();
        s.rawScore = leaderboardScore.getPlayerRawScore();
        s.tag = leaderboardScore.getScoreTips();
        s.timestamp = leaderboardScore.getScoreTimestamp();

        return s;
    }



}
