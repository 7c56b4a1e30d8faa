package objects;

import java.io.Serializable;

/**
 * The user's rank and points from the campaigns reply. points_for_cash is the part of the points
 * still spendable (points_total - points_used). It travels in fragment argument Bundles, so it is
 * Serializable.
 */
public class UserRank implements Serializable {

    private Integer rank_id;
    private String RankName;
    private String RankName_EN;
    private String RankName_EL;
    private String image_url;
    private Integer pointsMin;
    private Integer pointsMax;
    private Integer points_total;
    private Integer points_for_cash;
    private Integer points_used;

    public UserRank(Integer rank_id, String RankName, String RankName_EN, String RankName_EL, String image_url,
                    Integer pointsMin, Integer pointsMax, Integer points_total, Integer points_for_cash,
                    Integer points_used) {
        this.rank_id = rank_id;
        this.RankName = RankName;
        this.RankName_EN = RankName_EN;
        this.RankName_EL = RankName_EL;
        this.image_url = image_url;
        this.pointsMin = pointsMin;
        this.pointsMax = pointsMax;
        this.points_total = points_total;
        this.points_for_cash = points_for_cash;
        this.points_used = points_used;
    }

    public Integer getRank_id() {
        return rank_id;
    }

    public String getRankName() {
        return RankName;
    }

    public Integer getPoints_total() {
        return points_total;
    }

    public Integer getPoints_for_cash() {
        return points_for_cash;
    }

    // Points spent on a claim: no longer spendable, counted as used.
    public void spend_points(int points) {
        points_for_cash = (points_for_cash != null ? points_for_cash : 0) - points;
        points_used = (points_used != null ? points_used : 0) + points;
    }

}
