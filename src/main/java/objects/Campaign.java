/*
 * Keeps one campaign's settings, targeting values and claim list. Every field is a String or a
 * boxed number or Boolean, which keeps the whole object Serializable, and a field of a
 * non-serializable type would break passing it in a Bundle. Claims live only as JSON text: the
 * constructor serialises the array, getClaims parses a fresh copy, and add_claim rewrites the
 * text. Edits to an array returned by getClaims are therefore lost unless they are written back
 * the same way.
 */
package objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One campaign from the campaigns reply. It travels in fragment argument Bundles, so it is
 * Serializable. JSONArray is not, so the claims are kept as their JSON text and parsed again by
 * getClaims().
 */
public class Campaign implements Serializable {

    private Integer CampaignID;
    private Boolean ShowOnFirstScreen;
    private String CampaignName;
    private String date_start;
    private String date_end;
    private Boolean active;
    private String CampaignURL;
    private String CampaignImg;
    private String CampaignTerms;
    private Integer CampaignType;
    private Integer TargetGroupID;
    private Integer TargetSex;
    private Integer TargetAgeGroup;
    private Double TargetLocationLng;
    private Double TargetLocationLat;
    private Integer TargetLocationDistMeters;
    private Integer TargetUsserGroup;
    private Integer TargetUserRank;
    private Integer pointsToActivate;
    private Integer pointsCost;
    private Integer MultiClaimMaxCount;
    /**
     * Holds JSON array text, never a JSONArray; after construction only add_claim reassigns it.
     */
    private String claims;
    private Boolean ParticipateEnabled;
    private Boolean InfoEnabled;
    private Boolean TermsEnabled;
    private Boolean ShareEnabled;
    private Boolean InviteEnabled;
    private String ShareText;
    private String ShareLink;

    /**
     * Wrapper arguments are stored as given and may be null, but claims must not be: its toString
     * is called at once, so a null array throws NullPointerException.
     */
    public Campaign(Integer CampaignID, Boolean ShowOnFirstScreen, String CampaignName, String date_start,
                    String date_end, Boolean active, String CampaignURL, String CampaignImg,
                    String CampaignTerms, Integer CampaignType, Integer TargetGroupID, Integer TargetSex,
                    Integer TargetAgeGroup, Double TargetLocationLng, Double TargetLocationLat,
                    Integer TargetLocationDistMeters, Integer TargetUsserGroup, Integer TargetUserRank,
                    Integer pointsToActivate, Integer pointsCost, Integer MultiClaimMaxCount,
                    JSONArray claims, Boolean ParticipateEnabled, Boolean InfoEnabled,
                    Boolean TermsEnabled, Boolean ShareEnabled, Boolean InviteEnabled,
                    String ShareText, String ShareLink) {
        this.CampaignID = CampaignID;
        this.ShowOnFirstScreen = ShowOnFirstScreen;
        this.CampaignName = CampaignName;
        this.date_start = date_start;
        this.date_end = date_end;
        this.active = active;
        this.CampaignURL = CampaignURL;
        this.CampaignImg = CampaignImg;
        this.CampaignTerms = CampaignTerms;
        this.CampaignType = CampaignType;
        this.TargetGroupID = TargetGroupID;
        this.TargetSex = TargetSex;
        this.TargetAgeGroup = TargetAgeGroup;
        this.TargetLocationLng = TargetLocationLng;
        this.TargetLocationLat = TargetLocationLat;
        this.TargetLocationDistMeters = TargetLocationDistMeters;
        this.TargetUsserGroup = TargetUsserGroup;
        this.TargetUserRank = TargetUserRank;
        this.pointsToActivate = pointsToActivate;
        this.pointsCost = pointsCost;
        this.MultiClaimMaxCount = MultiClaimMaxCount;
        // Stores compact JSON text; an empty array is stored as "[]".
        this.claims = claims.toString();
        this.ParticipateEnabled = ParticipateEnabled;
        this.InfoEnabled = InfoEnabled;
        this.TermsEnabled = TermsEnabled;
        this.ShareEnabled = ShareEnabled;
        this.InviteEnabled = InviteEnabled;
        this.ShareText = ShareText;
        this.ShareLink = ShareLink;
    }

    public Integer getCampaignID() {
        return CampaignID;
    }

    public String getCampaignName() {
        return CampaignName;
    }

    public String getCampaignURL() {
        return CampaignURL;
    }

    public String getCampaignImg() {
        return CampaignImg;
    }

    public String getCampaignTerms() {
        return CampaignTerms;
    }

    public Integer getPointsToActivate() {
        return pointsToActivate;
    }

    public Integer getPointsCost() {
        return pointsCost;
    }

    /**
     * Returned as sent; this class never compares it with the number of claims.
     */
    public Integer getMultiClaimMaxCount() {
        return MultiClaimMaxCount;
    }

    /**
     * A new JSONArray parsed from the stored text on every call.
     */
    public JSONArray getClaims() {
        try {
            // Because the array is parsed fresh each time, callers can change the result without
            // affecting this campaign, but every call pays for a full parse, so keep the array in
            // a local variable inside loops.
            return new JSONArray(claims);
        } catch (JSONException e) {
            e.printStackTrace();
            // Stored text that cannot be parsed yields an empty array, so the claim count reads as
            // 0 instead of failing.
            return new JSONArray();
        }
    }

    // Records a claim just made, as the next campaigns reply will list it.
    public void add_claim() {
        // Appends an empty object and serialises again, so "[{...}]" becomes "[{...},{}]" and
        // getClaims().length() rises from 1 to 2. Only the count changes; the added entry has no
        // fields.
        claims = getClaims().put(new JSONObject()).toString();
    }

    public Boolean getParticipateEnabled() {
        return ParticipateEnabled;
    }

    public Boolean getInfoEnabled() {
        return InfoEnabled;
    }

    public Boolean getTermsEnabled() {
        return TermsEnabled;
    }

    public Boolean getShareEnabled() {
        return ShareEnabled;
    }

    public Boolean getInviteEnabled() {
        return InviteEnabled;
    }

    public String getShareText() {
        return ShareText;
    }

    public String getShareLink() {
        return ShareLink;
    }
}
