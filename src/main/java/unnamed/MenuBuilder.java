/*
 * Builds the Menu for a numeric screen code in three passes, each a switch on that code. The first
 * adds a flat run of item codes closed by a -1 entry, the second adds submenus whose parent code
 * owns the next few codes, and the third appends trailing items shared by groups of screens.
 * layout() is then called on the menu. Each item's shortcut comes from charMap, filled once from
 * codeTable, and codes without one get '\000'. A code matching no case in any switch adds no
 * items.
 */
package unnamed;

import java.util.Hashtable;

public final class MenuBuilder {
    // Item codes and the keypad shortcut characters bound to them
    private static final int[][] codeTable = { { 5001, 5002, 5003, 5029, 5060, 5013, 5089, 5058,
            5068, 5064, 5030, 5061, 5004, 5005, 5118, 5119 },
            { '1', '2', '3', '4', '4', '5', '5', '5', '5', '5', '6', '6', '7', '8', '*', '#' } };

    /**
     * Maps each item code to its shortcut character; when a code appears twice in codeTable, the
     * later entry wins.
     */
    private static Hashtable charMap = new Hashtable();

    static {
        for (byte b = 0; b < codeTable[0].length; b++)
            charMap.put(new Integer(codeTable[0][b]),
                    new Integer(codeTable[1][b]));
    }

    /**
     * Returns the shortcut for an item code, e.g. 5029 gives '4' and 5013 gives '5'.
     */
    private static char lookupChar(int i) {
        Integer integer;
        if ((integer = (Integer) charMap.get(new Integer(i))) != null)
            return (char) integer.intValue();
        // No shortcut for this code.
        return '\000';
    }

    public static Menu buildMenu(int screenCode, AppContext appContext) {
        Menu menu;
        // The passes run in this fixed order, so screen-specific items always come first and the
        // shared trailing items last.
        addByCode(menu = new Menu(appContext), screenCode);
        addByCategory(menu, screenCode, appContext);
        addOptionalItems(menu, screenCode);
        menu.layout();
        return menu;
    }

    /**
     * Adds parent item i with a submenu holding codes i+1 through i+j. For example, i = 5012 and j
     * = 2 give parent 5012 with children 5013 and 5014.
     */
    private static void addRangeWithParent(Menu menu, int i, int j,
            AppContext appContext) {
        Menu submenu = new Menu(appContext);
        for (int k = i + 1; k < i + 1 + j; k++)
            submenu.addItem(k, k, null, lookupChar(k), null);
        menu.addItem(i, i, null, lookupChar(i), submenu);
    }

    /**
     * Adds codes i+1 through i+j, never i itself. For example, i = 5028 and j = 2 add 5029 and
     * 5030.
     */
    private static void addRange(Menu menu, int i, int j) {
        for (int k = i + 1; k < i + 1 + j; k++)
            menu.addItem(k, k, null, lookupChar(k), null);
    }

    /**
     * The pairs here give the base code and count for addRange, e.g. screen 24 adds 5060, 5061 and
     * 5062.
     */
    private static void addByCode(Menu menu, int screenCode) {
        int j, k;
        switch (screenCode) {
        case 1300:
            j = 5028;
            k = 2;
            break;
        case 11:
            j = 5018;
            k = 1;
            break;
        case 23:
            j = 5057;
            k = 1;
            break;
        case 24:
            j = 5059;
            k = 3;
            break;
        case 26:
            j = 5079;
            k = 1;
            break;
        case 2900:
            j = 5088;
            k = 1;
            break;
        default:
            return;
        }
        addRange(menu, j, k);
        // The -1 entry is appended only when a range was added; unknown codes return early without
        // it.
        menu.addItem(-1, 0, null, '\000', null);
    }

    private static void addByCategory(Menu menu, int screenCode, AppContext appContext) {
        boolean withInvite = false, withGoTo = false, withSeparator = false;
        // Screens in the first group fall through into the second, so they get the invite submenu
        // as well as the flags set there.
        switch (screenCode) {
        case 4:
        case 5:
        case 6:
        case 11:
        case 18:
        case 21:
        case 22:
        case 26:
        case 28:
        case 1300:
            withInvite = true;
        case -1:
        case 23:
        case 24:
        case 32:
        case 2900:
        case 2904:
            withSeparator = true;
            withGoTo = true;
            break;
        }
        // Adds screen-specific submenus before the shared invite and go-to submenus, e.g. screen
        // 24 gets parents 5063 and 5067.
        switch (screenCode) {
        case 2900:
            withSeparator = true;
            addRangeWithParent(menu, 5090, 6, appContext);
            break;
        case 18:
            withSeparator = true;
            addRangeWithParent(menu, 5049, 2, appContext);
            addRangeWithParent(menu, 5127, 1, appContext);
            break;
        case 24:
            withSeparator = true;
            addRangeWithParent(menu, 5063, 3, appContext);
            addRangeWithParent(menu, 5067, 4, appContext);
            break;
        case 21:
            withSeparator = true;
            addRangeWithParent(menu, 5054, 2, appContext);
            break;
        case 11:
            withSeparator = true;
            addRangeWithParent(menu, 5122, 4, appContext);
            break;
        case 23:
            withSeparator = true;
            addRangeWithParent(menu, 5120, 1, appContext);
            break;
        case 6:
        case 1300:
            withSeparator = true;
            addRangeWithParent(menu, 5031, 6, appContext);
            break;
        case 28:
            withSeparator = true;
            addRangeWithParent(menu, 5085, 2, appContext);
            break;
        }
        // Screen 5, for example, matches only the first switch, so it gets the 5012 submenu, the
        // 5000 and 5117 submenus, and the -1 entry.
        if (withInvite)
            addRangeWithParent(menu, 5012, 2, appContext);
        if (withGoTo) {
            addRangeWithParent(menu, 5000, 8, appContext);
            addRangeWithParent(menu, 5117, 2, appContext);
        }
        if (withSeparator)
            menu.addItem(-1, 0, null, '\000', null);
    }

    /**
     * j = -1 marks that no screen-specific range is added.
     */
    private static void addOptionalItems(Menu menu, int screenCode) {
        boolean withHome = false, withCacheAndExit = false;
        int j = -1, k = 0;
        switch (screenCode) {
        case 1701:
        case 1702:
            j = 5047;
            k = 1;
            break;
        case 27:
            j = 5081;
            k = 2;
            break;
        case 1400:
        case 1401:
            j = 5038;
            k = 4;
            withHome = true;
            break;
        case 31:
        case 16:
            j = 5109;
            k = 2;
            break;
        case 30:
            j = 5097;
            k = 3;
            break;
        case 15:
            j = 5043;
            k = 1;
            break;
        case 1200:
        case 1201:
            j = 5026;
            k = 1;
            withHome = true;
            break;
        case 25:
            j = 5073;
            k = 5;
            withHome = true;
            break;
        case 19:
        case 20:
            j = 5052;
            k = 1;
            break;
        case 1404:
        case 2905:
            j = 5115;
            k = 1;
            break;
        case 2901:
        case 2902:
            j = 5107;
            k = 1;
            break;
        case 2:
        case 3:
            j = 5105;
            k = 1;
            break;
        case -1:
        case -2:
            withCacheAndExit = true;
            break;
        case 21:
        case 22:
        case 32:
        case 1403:
        case 2904:
        case 23:
        case 24:
        case 18:
        case 28:
        case 2900:
        case 1300:
        case 11:
        case 26:
        case 6:
        case 5:
        case 4:
            withHome = true;
            withCacheAndExit = true;
            break;
        }
        // For example, screen 25 adds 5074 through 5078, then 5102 from the withHome step.
        if (j >= 0)
            addRange(menu, j, k);
        if (withHome)
            addRange(menu, 5101, 1);
        if (withCacheAndExit) {
            // These steps add 5113 and 5114, then 5104.
            addRange(menu, 5112, 2);
            addRange(menu, 5103, 1);
        }
    }
}
