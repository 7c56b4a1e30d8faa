package objects;

/**
 * One entry of the campaign action menu: menu_id 1 participate, 2 info, 3 terms, 4 share and
 * 5 invite, with the label shown for it.
 */
public class CampaignMenuChoice {

    private int menu_id;
    private String name;

    public CampaignMenuChoice(int menu_id, String name) {
        this.menu_id = menu_id;
        this.name = name;
    }

    public int getMenu_id() {
        return menu_id;
    }

    public String getName() {
        return name;
    }
}
