/*
 * Builds and runs a settings screen that edits a working copy of the PunchyConfig data: a sidebar
 * picks one content tab, each tab adds toggle rows, sliders or link buttons that write into that
 * copy, and the Done button or method_25419 hands it to PunchyConfig.applyAndSave before returning
 * to the parent screen. Tab switches, profile loads, full resets and opening or closing the
 * blacklist modal call rebuild, which resets per-build state and re-adds every widget from
 * scratch. Center-panel widgets record a base Y so one shared scroll offset can move, show and
 * hide them together. The item blacklist is edited in a modal overlay drawn by hand each frame,
 * and the hitboxes stored during the last draw decide what a later click toggles. The profiles tab
 * saves, loads and deletes named copies of the settings through ConfigProfileManager.
 */
package punchy.client.config;

import java.awt.Desktop;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_1074;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_407;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;
import net.minecraft.class_7923;

import org.lwjgl.glfw.GLFW;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.debug.PunchyDebug;
import punchy.client.gui.BedrockUiStyle;
import punchy.client.tuning.MixThePacksScreen;
import punchy.client.tuning.TuningWorkbenchScreen;
import punchy.compat.TaczBlacklistCompat;
import punchy.config.PunchyConfig;
import punchy.platform.Services;

/**
 * Most fields are per-build layout or scroll state that rebuild resets; the blacklist catalog, mod
 * filters, search text, selected namespace, modal flag, modal scroll offset, selected profile
 * index and profile name draft are left alone by rebuild, so they survive tab switches and widget
 * re-creation.
 */
public final class PunchyConfigScreen extends class_437 {

    /**
     * The order of the constants is the order of the sidebar buttons built in rebuild, and
     * labelKey is the translation key used both as the button text and, in drawStyledButton, to
     * recognise the selected tab by comparing rendered label strings.
     */
    private enum Tab {
        SUPPORT("punchy.config.tab.support"),
        BLACKLIST("punchy.config.tab.blacklist"),
        RENDERING("punchy.config.tab.rendering"),
        ANIMATION("punchy.config.tab.animation"),
        PHYSICS("punchy.config.tab.physics"),
        MODELS("punchy.config.tab.models"),
        COMPAT("punchy.config.tab.compat"),
        PROFILES("punchy.tuning.ui.profiles");

        private final String labelKey;

        Tab(String labelKey) {
            this.labelKey = labelKey;
        }
    }

    /**
     * Only the starting value of contentPanelWidth; rebuild replaces it with a width derived from
     * the current screen size before any widget is placed.
     */
    private static final int CONTENT_WIDTH = 320;
    /**
     * Sidebar width used when the layout is at least 420 pixels wide; rebuild switches to a
     * 96-pixel sidebar below that, and the content width shrinks or grows with it.
     */
    private static final int SIDEBAR_WIDTH = 120;
    private static final int SIDEBAR_GAP = 16;
    private static final int MAIN_PANEL_GAP = 12;
    private static final int PROFILE_PANEL_WIDTH = 220;
    /**
     * Plain rows step 26 pixels (20 high plus a 6-pixel gap); rowOffset uses this step for link
     * buttons and blacklist rows, while option rows use FEATURE_STEP instead.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_SPACING = 6;
    /**
     * Option rows are 42 pixels high with a 4-pixel gap, so FEATURE_STEP is 46; the center
     * viewport is snapped to multiples of it, a wheel notch moves one step, and dragging the
     * center scrollbar snaps to it.
     */
    private static final int FEATURE_HEIGHT = 42;
    private static final int FEATURE_SPACING = 4;
    private static final int FEATURE_STEP = FEATURE_HEIGHT + FEATURE_SPACING;
    /**
     * Equal to FEATURE_HEIGHT, so a slider occupies exactly one option row and the shared scroll
     * math can treat sliders and toggles alike.
     */
    private static final int SLIDER_HEIGHT = 42;
    private static final int RESET_GAP = 10;
    private static final int OPTION_RESET_GAP = 8;
    /**
     * Reset buttons are 44 wide and 26 tall and are placed 8 pixels below their row's top, which
     * centers them in a 42-pixel option row: (42 - 26) / 2 = 8.
     */
    private static final int RESET_WIDTH = 44;
    /**
     * Subtracted from the option width so rows end before the center scrollbar; for the widest
     * layout optionWidth is 404 - 44 - 8 - 14 = 338.
     */
    private static final int CONTENT_SCROLLBAR_GUTTER = 14;
    /**
     * Height of every row in the modal item list; it is also the wheel step for that list and the
     * unit its viewport height is rounded down to.
     */
    private static final int BLACKLIST_MODAL_ROW_HEIGHT = 22;
    /**
     * Number of chip rows the namespace filter strip shows when the modal is at least 260 pixels
     * tall; shorter modals show a single chip row and scroll the rest.
     */
    private static final int BLACKLIST_MODAL_FILTER_ROWS = 2;
    /**
     * The modal list reserves this width plus 2 pixels for its scrollbar, while the center-panel
     * scrollbar is drawn 2 pixels narrower.
     */
    private static final int BLACKLIST_SCROLLBAR_WIDTH = 10;
    /**
     * Hitbox keys for the two bulk buttons in the modal; ids built from registry ids contain a
     * colon and these keys do not, so the click handler can tell a bulk hitbox from an item hitbox
     * by key alone.
     */
    private static final String BLACKLIST_BULK_ENABLE_KEY = "__bulk_enable__";
    private static final String BLACKLIST_BULK_DUAL_KEY = "__bulk_dual__";

    /**
     * Screen shown again by saveAndClose once the settings are applied.
     */
    private final class_437 parent;
    /**
     * Working copy taken at construction; every control writes into it, and nothing reaches the
     * stored config until saveAndClose, except the animation speed, which several paths also push
     * to PunchyAnimationManager at once.
     */
    private final PunchyConfig.Data data;

    /**
     * Current content tab; rebuild turns BLACKLIST back into SUPPORT, and the sidebar Blacklist
     * button opens the modal rather than setting this field.
     */
    private Tab tab = Tab.SUPPORT;
    private class_342 blacklistInput;
    private String blacklistDraft = "";
    /**
     * Kept even by rebuild; handleAnimationScroll starts its wheel hit area 16 pixels to the right
     * of it.
     */
    private int dividerX;
    private int dividerTop;
    private int dividerBottom;
    /**
     * Wrapped help text for the blacklist tab; non-null only after the blacklist branch of rebuild
     * ran, and the draw method prints it when present.
     */
    private List<class_5481> blacklistHelpLines;
    private int blacklistHelpX;
    private int blacklistHelpY;
    private int blacklistHelpWidth;
    private int blacklistHelpHeight;
    /**
     * These three lists are index-aligned: entry i of each holds the label, dual-hand toggle and
     * remove button of the same blacklist row.
     */
    private final List<class_4185> blacklistEntryButtons = new ArrayList<>();
    private final List<class_4185> blacklistDualButtons = new ArrayList<>();
    private final List<class_4185> blacklistRemoveButtons = new ArrayList<>();
    private int blacklistScrollOffset;
    private int blacklistListStartY;
    private int blacklistViewportHeight;
    private int blacklistEntryHeight;
    private int blacklistScrollbarReserve;
    /**
     * Parallel lists: animationWidgetBaseY.get(i) is the unscrolled Y of animationWidgets.get(i),
     * so updateAnimationScroll can reposition each widget for any offset.
     */
    private final List<class_339> animationWidgets = new ArrayList<>();
    private final List<Integer> animationWidgetBaseY = new ArrayList<>();
    /**
     * Keyed by widget identity so two buttons with equal contents stay distinct; drawStyledButton
     * and the tooltip loop use these entries to find a toggle's label key and live state.
     */
    private final Map<class_4185, String> toggleLabelKeys = new IdentityHashMap<>();
    private final Map<class_4185, BooleanSupplier> toggleStates = new IdentityHashMap<>();
    /**
     * Maps a toggle to its reset button so the styled toggle row can stretch to the reset button's
     * right edge and reserve room for it.
     */
    private final Map<class_4185, class_4185> toggleResetButtons = new IdentityHashMap<>();
    /**
     * Maps a slider to its reset button so renderStyledSliders can paint one backdrop spanning
     * both.
     */
    private final Map<StyledConfigSlider, class_4185> sliderResetButtons = new IdentityHashMap<>();
    /**
     * Despite the names, these five fields hold the center-panel scroll state for every tab,
     * because configureCenterScroll fills them after whichever tab was built.
     */
    private int animationScrollOffset;
    private int animationListStartY;
    private int animationViewportHeight;
    private int animationEntryHeight;
    private int animationRowCount;
    /**
     * Drag flags set by a left press on a scrollbar and cleared together on any left release;
     * while one is set, drag events move that scrollbar.
     */
    private boolean draggingBlacklistScrollbar;
    private boolean draggingAnimationScrollbar;
    private boolean draggingBlacklistModalScrollbar;
    private boolean draggingBlacklistNamespaceScrollbar;
    /**
     * While true, rebuild hides every base widget and adds the search field, and the draw, click
     * and wheel handlers route to the modal.
     */
    private boolean blacklistModalOpen;
    private class_342 blacklistSearchInput;
    private String blacklistSearchDraft = "";
    private int blacklistModalLeft;
    private int blacklistModalTop;
    private int blacklistModalRight;
    private int blacklistModalBottom;
    private int blacklistListLeft;
    private int blacklistListRight;
    private int blacklistListTop;
    private int blacklistListBottom;
    /**
     * Top of the part of the modal list that scrolls; the first 22-pixel row above it holds the
     * bulk actions.
     */
    private int blacklistScrollableListTop;
    private int blacklistCloseButtonLeft;
    private int blacklistCloseButtonTop;
    private int blacklistCloseButtonRight;
    private int blacklistCloseButtonBottom;
    private int blacklistResetButtonLeft;
    private int blacklistResetButtonTop;
    private int blacklistResetButtonRight;
    private int blacklistResetButtonBottom;
    private int blacklistDoneButtonLeft;
    private int blacklistDoneButtonTop;
    private int blacklistDoneButtonRight;
    private int blacklistDoneButtonBottom;
    /**
     * Pixel offsets into the modal item list and the namespace chip strip; both max values are
     * recomputed on every overlay draw and used to bound the offsets.
     */
    private int blacklistModalScrollOffset;
    private int blacklistModalMaxScroll;
    private int blacklistNamespaceScrollOffset;
    private int blacklistNamespaceMaxScroll;
    /**
     * Bounds of the chip viewport from the last draw, used for wheel and scrollbar hit tests.
     */
    private int blacklistNamespaceAreaLeft;
    private int blacklistNamespaceAreaRight;
    private int blacklistNamespaceAreaTop;
    private int blacklistNamespaceAreaBottom;
    /**
     * Built once by ensureBlacklistCatalog and kept for the screen's lifetime;
     * blacklistFilteredEntries is the searched, namespace-filtered and sorted view of it.
     */
    private final List<BlacklistCatalogEntry> blacklistCatalogEntries = new ArrayList<>();
    private final List<BlacklistCatalogEntry> blacklistFilteredEntries = new ArrayList<>();
    private final List<BlacklistModFilter> blacklistModFilters = new ArrayList<>();
    /**
     * The empty string means no namespace filter; otherwise only entries with exactly this
     * namespace pass.
     */
    private String blacklistSelectedNamespace = "";
    /**
     * Hitboxes recorded during the last overlay draw; the click handler tests against them, so a
     * click acts on what was drawn in the previous frame.
     */
    private final List<BlacklistHitbox> blacklistNamespaceHitboxes = new ArrayList<>();
    private final List<BlacklistHitbox> blacklistEnableHitboxes = new ArrayList<>();
    private final List<BlacklistHitbox> blacklistDualHitboxes = new ArrayList<>();

    /**
     * One button per visible slot of the profile list; its size is the page size used for profile
     * scrolling.
     */
    private final List<class_4185> profileRowButtons = new ArrayList<>();
    private List<String> profiles = List.of();
    private class_342 profileNameInput;
    private String profileNameDraft = "";
    private class_4185 profileSaveButton;
    private class_4185 profileLoadButton;
    private class_4185 profileDeleteButton;
    private class_4185 profileOpenFolderButton;
    private class_4185 supportDonateButton;
    /**
     * Index into profiles of the highlighted entry, or -1 when nothing is selected.
     */
    private int selectedProfile = -1;
    /**
     * Name of the profile last saved or loaded, as reported by ConfigProfileManager; row buttons
     * prefix it with "> ".
     */
    private String activeProfileName = null;
    /**
     * Index of the first profile shown in the top row button.
     */
    private int profileListScroll = 0;
    private int profilePanelX = 0;
    private int profilePanelY = 0;
    private int profileListX = 0;
    private int profileListY = 0;
    private int profileListW = 0;
    private int profileListH = 0;
    /**
     * Panel rectangles recomputed by updateMainPanelBounds on every rebuild and read by
     * drawConfigPanels and the center scrollbar placement.
     */
    private int mainPanelLeft = 0;
    private int mainPanelTop = 0;
    private int mainPanelRight = 0;
    private int mainPanelBottom = 0;
    private int leftPanelLeft = 0;
    private int leftPanelTop = 0;
    private int leftPanelRight = 0;
    private int leftPanelBottom = 0;
    private int centerPanelLeft = 0;
    private int centerPanelTop = 0;
    private int centerPanelRight = 0;
    private int centerPanelBottom = 0;
    private int rightPanelLeft = 0;
    private int rightPanelTop = 0;
    private int rightPanelRight = 0;
    private int rightPanelBottom = 0;
    /**
     * contentPanelWidth sets the option row width; profilePanelWidth equals it after rebuild and
     * sizes the profile controls and the bottom Reset/Done pair.
     */
    private int contentPanelWidth = CONTENT_WIDTH;
    private int profilePanelWidth = PROFILE_PANEL_WIDTH;
    private int sidebarWidth;

    public PunchyConfigScreen(class_437 parent) {
        super(class_2561.method_43471("punchy.config.title"));
        this.parent = parent;
        // All edits go to this snapshot; saveAndClose later merges the live pack-selection maps
        // into it before applying.
        this.data = PunchyConfig.snapshot();
    }

    /**
     * Escape while the blacklist modal is open closes only the modal; every other key, including
     * Escape without the modal, goes to the superclass handler.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (blacklistModalOpen && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            closeBlacklistModal();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    protected void method_25426() {
        // Each call lays the whole screen out again from the current size, so a resize gets a
        // fresh layout.
        rebuild();
    }

    /**
     * Recreates every widget for the current tab, size and modal state; callers change state first
     * and then call this, and anything typed into a widget that is not saved to a field here is
     * lost.
     */
    private void rebuild() {
        // The profile name field is replaced below, so its text is copied out first and put back
        // after refreshProfiles has run.
        if (profileNameInput != null) {
            profileNameDraft = profileNameInput.method_1882();
        }
        method_37067();
        blacklistInput = null;
        blacklistHelpLines = null;
        blacklistHelpHeight = 0;
        // These lists and identity maps refer to widget instances that are about to be recreated,
        // so they must be emptied with each build or stale buttons would keep their labels, states
        // and reset links.
        blacklistEntryButtons.clear();
        blacklistDualButtons.clear();
        blacklistRemoveButtons.clear();
        // Scroll offsets start from zero on every build, so switching tabs or pressing a toggle
        // that rebuilds returns the panel to its top.
        blacklistScrollOffset = 0;
        blacklistListStartY = 0;
        blacklistViewportHeight = 0;
        // Blacklist rows step 26 pixels and option rows 46; these heights feed the total-height
        // and max-scroll math of each list.
        blacklistEntryHeight = ROW_HEIGHT + ROW_SPACING;
        blacklistScrollbarReserve = 0;
        animationWidgets.clear();
        animationWidgetBaseY.clear();
        toggleLabelKeys.clear();
        toggleStates.clear();
        toggleResetButtons.clear();
        sliderResetButtons.clear();
        animationScrollOffset = 0;
        animationListStartY = 0;
        animationViewportHeight = 0;
        animationEntryHeight = FEATURE_STEP;
        animationRowCount = 0;
        blacklistSearchInput = null;
        blacklistNamespaceHitboxes.clear();
        blacklistEnableHitboxes.clear();
        blacklistDualHitboxes.clear();
        blacklistModalMaxScroll = 0;
        blacklistNamespaceScrollOffset = 0;
        blacklistNamespaceMaxScroll = 0;
        profileRowButtons.clear();
        profileNameInput = null;
        profileSaveButton = null;
        profileLoadButton = null;
        profileDeleteButton = null;
        profileOpenFolderButton = null;
        supportDonateButton = null;
        profileListScroll = 0;

        // The blacklist is edited in a modal, never as a regular tab.
        if (tab == Tab.BLACKLIST) {
            tab = Tab.SUPPORT;
        }

        // Example for an 800x500 screen: layoutWidth 560, windowHeight 310, windowTop 95, layoutX
        // (800 - 560) / 2 + 10 = 130, menuTop 135, menuBottom 395.
        int layoutWidth = Math.min(560, this.field_22789 - 12);
        int windowHeight = Math.min(310, this.field_22790 - 12);
        int windowTop = (this.field_22790 - windowHeight) / 2;
        int layoutX = (this.field_22789 - layoutWidth) / 2 + 10;
        int menuTop = windowTop + 40;
        int menuBottom = windowTop + windowHeight - 10;

        // A layout narrower than 420 gets the 96-pixel sidebar; the content width is whatever
        // remains after the sidebar, its 16-pixel gap and 20 pixels of padding.
        this.sidebarWidth = layoutWidth < 420 ? 96 : SIDEBAR_WIDTH;
        // With a 560 layout and 120 sidebar this gives 560 - 120 - 16 - 20 = 404, and the profile
        // panel uses the same width.
        this.contentPanelWidth = layoutWidth - this.sidebarWidth - SIDEBAR_GAP - 20;
        this.profilePanelWidth = this.contentPanelWidth;

        Tab[] tabs = Tab.values();
        int tabSpacing = 2;
        int extraSidebarRows = 2;
        // Eight tabs plus two shortcut rows make ten rows and nine gaps; with menuBottom - menuTop
        // = 260 this is (260 - 18) / 10 = 24, capped to 22, and tabsHeight becomes 10 * 24 - 2 =
        // 238.
        int tabHeight = Math.min(22, (menuBottom - menuTop - ((tabs.length + extraSidebarRows - 1) * tabSpacing)) / (tabs.length + extraSidebarRows));
        int tabsHeight = (tabs.length + extraSidebarRows) * (tabHeight + tabSpacing) - tabSpacing;
        int tabX = layoutX;
        int tabY = menuTop;
        for (int i = 0; i < tabs.length; i++) {
            // The two shortcut rows sit between the second and third tab.
            int visualRow = i >= 2 ? i + extraSidebarRows : i;
            Tab current = tabs[i];
            class_4185 tabButton;
            // The Blacklist entry opens the modal and never changes tab, so the rest of the screen
            // stays on its current tab behind the overlay.
            if (current == Tab.BLACKLIST) {
                tabButton = method_37063(class_4185.method_46430(class_2561.method_43471(current.labelKey), button -> openBlacklistModal())
                    .method_46433(tabX, tabY + visualRow * (tabHeight + tabSpacing)).method_46437(this.sidebarWidth, tabHeight)
                    .method_46431());
                // Inactive while the modal is open; the suppression pass at the end of rebuild
                // hides it as well.
                tabButton.field_22763 = !blacklistModalOpen;
            } else {
                // Switching tabs only sets the field and rebuilds, and the new tab's widgets come
                // from the branches below.
                tabButton = method_37063(class_4185.method_46430(class_2561.method_43471(current.labelKey), button -> {
                    tab = current;
                    rebuild();
                }).method_46433(tabX, tabY + visualRow * (tabHeight + tabSpacing)).method_46437(this.sidebarWidth, tabHeight).method_46431());
                // The current tab's button is made inactive so it cannot be pressed again; its
                // selected look comes from drawStyledButton matching its label text.
                tabButton.field_22763 = tab != current;
            }
        }
        // Rows 2 and 3 of the sidebar are the shortcut buttons, matching the visualRow gap left
        // for them in the loop above.
        int handEditorY = tabY + 2 * (tabHeight + tabSpacing);
        class_4185 handEditorShortcut = this.method_37063(class_4185.method_46430(class_2561.method_43470("Hand Editor"), button -> {
            if (this.field_22787 != null) {
                // Passing this screen as the parent lets the workbench return here; saveAndClose
                // copies the pack selections from the live config, so changes saved by those
                // screens are not overwritten by this screen's older snapshot.
                this.field_22787.method_1507(new TuningWorkbenchScreen(this));
            }
        }).method_46433(tabX, handEditorY).method_46437(this.sidebarWidth, tabHeight).method_46431());
        handEditorShortcut.field_22763 = !blacklistModalOpen;

        int mixPacksY = tabY + 3 * (tabHeight + tabSpacing);
        class_4185 mixPacksShortcut = this.method_37063(class_4185.method_46430(class_2561.method_43470("Mix Packs"), button -> {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(new MixThePacksScreen(this));
            }
        }).method_46433(tabX, mixPacksY).method_46437(this.sidebarWidth, tabHeight).method_46431());
        mixPacksShortcut.field_22763 = !blacklistModalOpen;

        // Content starts at the same Y as the first sidebar button and to the right of the sidebar
        // plus its 16-pixel gap.
        int startY = tabY;
        int startX = layoutX + this.sidebarWidth + SIDEBAR_GAP;
        int profileX = startX;
        int row = 0;
        int optionResetWidth = RESET_WIDTH;
        // Option rows leave room on the right for the reset button, its 8-pixel gap and the
        // scrollbar gutter; with a 404 panel this is 338.
        int optionWidth = contentPanelWidth - optionResetWidth - OPTION_RESET_GAP - CONTENT_SCROLLBAR_GUTTER;
        this.dividerX = startX - 8;
        // An odd dividerX is moved one pixel left, so startX - 8 of 163 becomes 162.
        if ((this.dividerX & 1) == 1) {
            this.dividerX -= 1;
        }
        this.dividerTop = tabY - 4;
        this.dividerBottom = tabY + tabsHeight + 4;

        // Support links are plain 26-pixel rows; each press goes through openLink, which asks for
        // confirmation before leaving the game.
        if (tab == Tab.SUPPORT) {
            row = addLinkButton(row, startX, startY, contentPanelWidth, "punchy.config.support.donate", "https://donate.example/support");
            row = addLinkButton(row, startX, startY, contentPanelWidth, "punchy.config.support.discord", "https://community.example/invite");
            row = addLinkButton(row, startX, startY, contentPanelWidth, "punchy.config.support.wiki", "https://wiki.example/docs");
            row = addLinkButton(row, startX, startY, contentPanelWidth, "punchy.config.support.bug_report", "https://community.example/invite");
        } else if (tab == Tab.BLACKLIST) {
            int addWidth = 50;
            int inputWidth = contentPanelWidth - addWidth - 10;
            String helpText = class_2561.method_43471("punchy.config.blacklist.examples").getString();
            this.blacklistHelpX = startX;
            this.blacklistHelpY = startY + rowOffset(row);
            this.blacklistHelpWidth = contentPanelWidth;
            float helpScale = 1.0F;
            int helpLineHeight = (int) Math.ceil(this.field_22793.field_2000 * helpScale);
            // Estimates how many characters fit by dividing the panel width by the average width
            // of the lowercase alphabet; if the alphabet measured 156 pixels, a 404-pixel panel
            // would allow 404 / 6 = 67 characters, with 10 as the floor.
            int maxChars = Math.max(10, (int) (blacklistHelpWidth / (this.field_22793.method_1727("abcdefghijklmnopqrstuvwxyz") / 26.0F)));
            this.blacklistHelpLines = splitHelpText(helpText, maxChars);
            // Four extra pixels separate the help block from the input row placed under it.
            this.blacklistHelpHeight = (blacklistHelpLines.size() * helpLineHeight) + 4;
            int baseY = startY + blacklistHelpHeight;

            this.blacklistInput = new class_342(this.field_22793, startX, baseY + rowOffset(row), inputWidth, ROW_HEIGHT, class_2561.method_43471("punchy.config.blacklist.input"));
            this.blacklistInput.method_1852(blacklistDraft);
            method_37063(blacklistInput);

            method_37063(class_4185.method_46430(class_2561.method_43471("punchy.config.blacklist.add"), button -> handleAddBlacklist())
                .method_46433(startX + inputWidth + 10, baseY + rowOffset(row)).method_46437(addWidth, ROW_HEIGHT)
                .method_46431());

            row++;
            if (data.itemBlacklist != null) {
                // With five or more entries only four rows are shown and a 7-pixel scrollbar
                // reserve is taken from the label width; with fewer, five rows fit and no reserve
                // is needed.
                int visibleRows = data.itemBlacklist.size() >= 5 ? 4 : 5;
                this.blacklistScrollbarReserve = data.itemBlacklist.size() >= 5 ? BLACKLIST_SCROLLBAR_WIDTH - 3 : 0;
                this.blacklistListStartY = baseY + rowOffset(row);
                this.blacklistViewportHeight = visibleRows * blacklistEntryHeight - ROW_SPACING;
                for (String entry : data.itemBlacklist) {
                    if (entry == null || entry.isBlank()) {
                        continue;
                    }
                    final String label = entry;
                    int dualWidth = 66;
                    int removeWidth = 20;
                    // Label width is what is left after the 66-pixel dual button, the 20-pixel
                    // remove button, two 10-pixel gaps and the scrollbar reserve.
                    int labelWidth = contentPanelWidth - dualWidth - removeWidth - 20 - blacklistScrollbarReserve;
                    class_4185 labelButton = method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> {})
                        .method_46433(startX, blacklistListStartY + blacklistEntryButtons.size() * blacklistEntryHeight).method_46437(labelWidth, ROW_HEIGHT)
                        .method_46431());
                    // The label is a button only for the styled look; it is made inactive so
                    // pressing it does nothing.
                    labelButton.field_22763 = false;
                    final String entryId = entry;
                    class_4185 dualButton = method_37063(class_4185.method_46430(blacklistDualLabel(isBlacklistDualHanded(entryId)), button -> {
                        // Reads the current flag at click time rather than at build time, then
                        // rebuilds so the button text shows the new state.
                        setBlacklistDualHanded(entryId, !isBlacklistDualHanded(entryId));
                        rebuild();
                    }).method_46433(startX + labelWidth + 10, blacklistListStartY + blacklistDualButtons.size() * blacklistEntryHeight).method_46437(dualWidth, ROW_HEIGHT).method_46431());
                    final String removeId = entry;
                    class_4185 removeButton = method_37063(class_4185.method_46430(class_2561.method_43470("X"), button -> {
                        // Removing an entry also drops its dual-hand flag so the two structures
                        // stay in step.
                        data.itemBlacklist.remove(removeId);
                        if (data.blacklistApplyDualHanded != null) {
                            data.blacklistApplyDualHanded.remove(removeId);
                        }
                        rebuild();
                    }).method_46433(startX + labelWidth + 10 + dualWidth + 10, blacklistListStartY + blacklistRemoveButtons.size() * blacklistEntryHeight).method_46437(removeWidth, ROW_HEIGHT)
                        .method_46431());
                    blacklistEntryButtons.add(labelButton);
                    blacklistDualButtons.add(dualButton);
                    blacklistRemoveButtons.add(removeButton);
                    row++;
                }
                // Positions and shows the blacklist rows for the current offset, which rebuild
                // reset to zero.
                updateBlacklistScroll();
            }
        } else if (tab == Tab.RENDERING) {
            // Rows backed by a disable flag invert it in both getter and setter so the button
            // shows the feature's on state; reset values are in terms of the shown state, so reset
            // true for enhanced fire effects stores disableEnhancedFireArmEffects = false.
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.render_armor_arms_fp", () -> data.renderArmorArmsFP, value -> data.renderArmorArmsFP = value, false);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_enhanced_fire_arm_effects",
                () -> !data.disableEnhancedFireArmEffects,
                value -> data.disableEnhancedFireArmEffects = !value,
                true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_blur_glow_at_dark",
                () -> data.enableBlurGlowAtDark,
                value -> data.enableBlurGlowAtDark = value,
                true);
        } else if (tab == Tab.ANIMATION) {
            // The viewport computed here is replaced by configureCenterScroll, which runs after
            // every tab branch, so the final height comes from the shared snapping rule.
            int buttonHeight = 24;
            int doneY = menuBottom - (buttonHeight + 8);
            this.animationListStartY = startY;
            int maxVisibleRows = 7;
            this.animationViewportHeight = Math.min(
                Math.max(0, (doneY - 12) - this.animationListStartY),
                (maxVisibleRows * FEATURE_STEP) - FEATURE_SPACING
            );
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_particles", () -> data.enableParticles, value -> data.enableParticles = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_model_parts_glow",
                () -> data.enableModelPartsGlow,
                value -> data.enableModelPartsGlow = value,
                true);
            // The slider takes the current row and advances it, so the reset button beside it uses
            // row - 1 to land on the same row.
            AnimationSpeedSlider slider = new AnimationSpeedSlider(startX, startY + optionRowOffset(row++), optionWidth, SLIDER_HEIGHT, data);
            registerAnimationWidget(slider, slider.method_46427());
            class_4185 animationSpeedReset = class_4185.method_46430(class_2561.method_43471("punchy.config.reset.option"), button -> {
                // Resetting the speed writes 5.5, moves the slider and pushes the value to
                // PunchyAnimationManager at once, matching what the slider itself does when moved.
                data.animationSpeed = 5.5F;
                slider.setSpeed(data.animationSpeed);
                PunchyAnimationManager.setAnimationSpeed(data.animationSpeed);
            }).method_46433(startX + optionWidth + OPTION_RESET_GAP, startY + optionRowOffset(row - 1) + 8).method_46437(RESET_WIDTH, 26).method_46431();
            registerAnimationWidget(animationSpeedReset, startY + optionRowOffset(row - 1) + 8);
            sliderResetButtons.put(slider, animationSpeedReset);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_boat_fp_animations",
                () -> !data.disableBoatFirstPersonAnimations,
                value -> data.disableBoatFirstPersonAnimations = !value,
                true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.disable_new_keyframe_moves",
                () -> data.disableNewKeyframeMoves,
                value -> data.disableNewKeyframeMoves = value,
                false);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_custom_walk", () -> data.enableCustomWalk, value -> data.enableCustomWalk = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_sprint_arm_swing", () -> data.enableSprintArmSwing, value -> data.enableSprintArmSwing = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_fall_arm_animation", () -> data.enableFallArmAnimation, value -> data.enableFallArmAnimation = value, true);
            SprintArmSwingIntensitySlider sprintSlider = new SprintArmSwingIntensitySlider(startX, startY + optionRowOffset(row++), optionWidth, SLIDER_HEIGHT, data);
            registerAnimationWidget(sprintSlider, sprintSlider.method_46427());
            class_4185 sprintIntensityReset = class_4185.method_46430(class_2561.method_43471("punchy.config.reset.option"), button -> {
                // A reset to 1.0 puts the intensity slider at its right end, shown as 100%.
                data.sprintArmSwingIntensity = 1.0F;
                sprintSlider.setIntensity(data.sprintArmSwingIntensity);
            }).method_46433(startX + optionWidth + OPTION_RESET_GAP, startY + optionRowOffset(row - 1) + 8).method_46437(RESET_WIDTH, 26).method_46431();
            registerAnimationWidget(sprintIntensityReset, startY + optionRowOffset(row - 1) + 8);
            sliderResetButtons.put(sprintSlider, sprintIntensityReset);
            SprintArmSwingSpeedSlider sprintSpeedSlider = new SprintArmSwingSpeedSlider(startX, startY + optionRowOffset(row++), optionWidth, SLIDER_HEIGHT, data);
            registerAnimationWidget(sprintSpeedSlider, sprintSpeedSlider.method_46427());
            class_4185 sprintSpeedReset = class_4185.method_46430(class_2561.method_43471("punchy.config.reset.option"), button -> {
                // A reset to 0.0 puts the speed slider at its midpoint, shown as 0%.
                data.sprintArmSwingSpeed = 0.0F;
                sprintSpeedSlider.setSpeed(data.sprintArmSwingSpeed);
            }).method_46433(startX + optionWidth + OPTION_RESET_GAP, startY + optionRowOffset(row - 1) + 8).method_46437(RESET_WIDTH, 26).method_46431();
            registerAnimationWidget(sprintSpeedReset, startY + optionRowOffset(row - 1) + 8);
            sliderResetButtons.put(sprintSpeedSlider, sprintSpeedReset);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_crawl_animation", () -> data.enableCrawlAnimation, value -> data.enableCrawlAnimation = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_climb_animation", () -> data.enableClimbAnimation, value -> data.enableClimbAnimation = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_swim_animation", () -> data.enableSwimAnimation, value -> data.enableSwimAnimation = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_elytra_flight_animation", () -> data.enableElytraFlightAnimation, value -> data.enableElytraFlightAnimation = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.freeze_shake", () -> data.enableFreezeShake, value -> data.enableFreezeShake = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.freeze_arm_overlay", () -> data.enableFreezeArmOverlay, value -> data.enableFreezeArmOverlay = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_mud", () -> data.enableMud, value -> data.enableMud = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_burn", () -> data.enableBurn, value -> data.enableBurn = value, true);
            // Eighteen rows are built on this tab (fifteen toggles and three sliders), so the
            // total height is 18 * 46 - 4 = 824 pixels.
            this.animationRowCount = row;
            updateAnimationScroll();
        } else if (tab == Tab.PHYSICS) {
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_arm_physics", () -> !data.disableArmPhysics, value -> data.disableArmPhysics = !value, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_native_item_physics", () -> !data.disableNativeItemPhysics, value -> data.disableNativeItemPhysics = !value, true);
        } else if (tab == Tab.MODELS) {
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_boat_minecart_models", () -> !data.disableBoatMinecartRaftModels, value -> data.disableBoatMinecartRaftModels = !value, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_piston_models", () -> !data.disablePistonModels, value -> data.disablePistonModels = !value, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_chest_models", () -> !data.disableChestModels, value -> data.disableChestModels = !value, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_enchanting_table_models", () -> !data.disableEnchantingTableModels, value -> data.disableEnchantingTableModels = !value, true);
        } else if (tab == Tab.COMPAT) {
            // The interactive-stuff row is built by its own helper with a fixed label key and a
            // reset value of false.
            row = addInteractiveStuffCompatToggle(row, startX, startY, optionWidth);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.firstperson_hide_enabled",
                () -> data.firstPersonModelHideEnabled,
                value -> data.firstPersonModelHideEnabled = value,
                true);
            // The pitch slider is registered with the shared scroll lists like every other option
            // row, so it moves with the center scrollbar; the row counter is advanced by hand
            // afterwards.
            int pitchRowY = startY + optionRowOffset(row);
            FirstPersonHidePitchSlider pitchSlider = new FirstPersonHidePitchSlider(startX, pitchRowY, optionWidth, SLIDER_HEIGHT, data);
            registerAnimationWidget(pitchSlider, pitchRowY);
            class_4185 pitchReset = class_4185.method_46430(class_2561.method_43471("punchy.config.reset.option"), button -> {
                // Resetting the pitch stores 60 degrees, which the slider shows at two thirds of
                // its track.
                data.firstPersonModelHidePitch = 60.0F;
                pitchSlider.setPitch(data.firstPersonModelHidePitch);
            }).method_46433(startX + optionWidth + OPTION_RESET_GAP, pitchRowY + 8).method_46437(RESET_WIDTH, 26).method_46431();
            registerAnimationWidget(pitchReset, pitchRowY + 8);
            sliderResetButtons.put(pitchSlider, pitchReset);
            row++;
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_mod", () -> data.enableMod, value -> data.enableMod = value, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_tuning", () -> data.enableTuning, value -> data.enableTuning = value, false);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.bettercombat_compat", () -> data.bettercombatCompat, value -> data.bettercombatCompat = value, false);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.swordblocking_compat", () -> data.swordBlockingCompat, value -> data.swordBlockingCompat = value, false);
        }

        // Reset and Done sit 20 pixels above the bottom of the menu area on every tab.
        int doneY = menuBottom - 20;
        updateMainPanelBounds(layoutX, menuTop, layoutWidth, menuBottom);
        // Runs for every tab, not only Animation, so any tab whose rows exceed the viewport gets
        // the center scrollbar.
        configureCenterScroll(row, startY, doneY);
        // On the Profiles tab the bottom buttons are placed by initProfilesPanel; other tabs zero
        // the list size so drawProfileListPanel and the profile wheel handler do nothing.
        if (tab == Tab.PROFILES) {
            initProfilesPanel(profileX, startY, doneY);
            // refreshProfiles writes the selected profile name into the name field, so the saved
            // draft has to be put back after it to keep text the user was typing.
            refreshProfiles(true);
            updateProfileRowButtons();
            if (!profileNameDraft.isEmpty()) {
                profileNameInput.method_1852(profileNameDraft);
            }
        } else {
            this.profileListH = 0;
            this.profileListW = 0;
            initBottomActions(startX, doneY);
        }

        // Base widgets are hidden first and the search field added afterwards, so the field is the
        // one widget that stays visible under the modal.
        if (blacklistModalOpen) {
            suppressBaseWidgetsForBlacklistModal();
            initBlacklistModalWidgets();
        }
    }

    /**
     * Row 3 of a plain list sits 3 * 26 = 78 pixels below the start.
     */
    private int rowOffset(int row) {
        return row * (ROW_HEIGHT + ROW_SPACING);
    }

    /**
     * Option row 3 sits 3 * 46 = 138 pixels below the start.
     */
    private int optionRowOffset(int row) {
        return row * FEATURE_STEP;
    }

    /**
     * Records the widget and its unscrolled Y in the parallel lists and places it at baseY minus
     * the current offset, so later calls to updateAnimationScroll can move it with the rest of the
     * panel.
     */
    private <T extends class_339> T registerAnimationWidget(T widget, int baseY) {
        animationWidgets.add(widget);
        animationWidgetBaseY.add(baseY);
        widget.method_46419(baseY - animationScrollOffset);
        method_37063(widget);
        return widget;
    }

    /**
     * Example with menuTop at startY and doneY = startY + 240: alignedBottom is startY + 232, (232
     * + 4) / 46 * 46 = 230, so the viewport is 226 pixels and shows five full rows; the offset is
     * then bounded by the new maximum scroll.
     */
    private void configureCenterScroll(int rowCount, int startY, int doneY) {
        this.animationListStartY = startY;
        int alignedBottom = doneY - 8;
        // Snap the viewport to whole option rows.
        int bottomAligned = (alignedBottom - this.animationListStartY + FEATURE_SPACING) / FEATURE_STEP * FEATURE_STEP;
        this.animationViewportHeight = Math.max(0, bottomAligned - FEATURE_SPACING);
        this.animationRowCount = Math.max(0, rowCount);
        // For the Animation tab this is 824 - 226 = 598 pixels of scroll, exactly 13 rows of 46.
        int totalHeight = (animationRowCount * animationEntryHeight) - FEATURE_SPACING;
        int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
        this.animationScrollOffset = clamp(animationScrollOffset, 0, maxScroll);
        updateAnimationScroll();
    }

    /**
     * Lays out the profile list, name field and action buttons top to bottom above the Reset/Done
     * pair; the list gets whatever height remains, rounded to 14-pixel rows and kept between one
     * and six rows.
     */
    private void initProfilesPanel(int x, int startY, int doneY) {
        this.profilePanelX = x;
        this.profilePanelY = startY;
        this.profileListX = x;
        this.profileListW = profilePanelWidth;
        final int listRowHeight = 14;
        final int maxRows = 6;
        final int minRows = 1;
        this.profileListY = startY;
        int buttonGap = 2;
        int listToControlsGap = 6;
        int controlsToBottomActionsGap = 6;
        // Controls below the list are the name field plus three 22-pixel button rows: 20 + 22 * 3
        // = 86 pixels.
        int controlsBlockHeight = ROW_HEIGHT + (ROW_HEIGHT + buttonGap) + (ROW_HEIGHT + buttonGap) + (ROW_HEIGHT + buttonGap);
        // With doneY = startY + 240 the list may end at startY + 240 - 6 - 20 - 6 - 86 = startY +
        // 122, which holds 122 / 14 = 8 rows, capped to 6 rows or 84 pixels.
        int listBottomMax = doneY - controlsToBottomActionsGap - ROW_HEIGHT - listToControlsGap - controlsBlockHeight;
        int availableForList = Math.max(listRowHeight, listBottomMax - this.profileListY);
        int listRows = class_3532.method_15340(availableForList / listRowHeight, minRows, maxRows);
        this.profileListH = listRows * listRowHeight;
        int nameY = profileListY + profileListH + listToControlsGap;
        int actionY = nameY + ROW_HEIGHT + buttonGap;
        int deleteY = actionY + ROW_HEIGHT + buttonGap;
        int openFolderY = deleteY + ROW_HEIGHT + buttonGap;

        // Each button is bound to a slot index, not a profile; selectProfileAtVisibleRow adds
        // profileListScroll at click time, so the same button selects different profiles as the
        // list scrolls. Buttons are 13 high to leave a 1-pixel gap between 14-pixel rows.
        for (int i = 0; i < listRows; i++) {
            final int row = i;
            class_4185 rowButton = method_37063(class_4185.method_46430(class_2561.method_43473(), b -> selectProfileAtVisibleRow(row))
                .method_46433(profileListX, profileListY + (i * listRowHeight)).method_46437(profileListW, listRowHeight - 1)
                .method_46431());
            profileRowButtons.add(rowButton);
        }

        this.profileNameInput = method_37063(new class_342(this.field_22793, x, nameY, profilePanelWidth, ROW_HEIGHT, class_2561.method_43471("punchy.tuning.ui.profile_name")));
        this.profileNameInput.method_1880(64);

        // Save and Load split the panel with a 6-pixel gap; a 404 panel gives 199 for Save and 404
        // - 199 - 6 = 199 for Load.
        int halfW = (profilePanelWidth - 6) / 2;
        this.profileSaveButton = method_37063(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.save_profile"), b -> {
            String raw = profileNameInput.method_1882();
            // The typed name is passed through sanitizeProfileName, and an empty result falls back
            // to a fixed name that is also written back into the field.
            String safe = ConfigProfileManager.sanitizeProfileName(raw);
            if (safe.isBlank()) {
                safe = "config_profile";
                profileNameInput.method_1852(safe);
            }
            // Nothing else changes when saving fails; on success the new profile becomes active,
            // the list is reloaded without resetting the selection and the saved name is selected
            // and scrolled into view.
            boolean ok = ConfigProfileManager.saveCurrentAs(safe, data);
            if (ok) {
                ConfigProfileManager.setActiveProfileName(safe);
                this.activeProfileName = safe;
                refreshProfiles(false);
                selectProfileByName(safe);
                updateProfileRowButtons();
            }
        }).method_46433(x, actionY).method_46437(halfW, ROW_HEIGHT).method_46431());

        this.profileLoadButton = method_37063(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.load_profile"), b -> {
            String name = selectedProfileName();
            // Only the highlighted profile is loaded, and a null result from the manager leaves
            // the current settings untouched.
            PunchyConfig.Data loaded = (name == null) ? null : ConfigProfileManager.load(name);
            if (loaded != null) {
                ConfigProfileManager.setActiveProfileName(name);
                this.activeProfileName = name;
                applyProfileDataIntoCurrent(loaded);
                // Rebuilding makes every toggle and slider read the loaded values, and its
                // refreshProfiles(true) call moves the selection to the now-active profile.
                rebuild();
            }
        }).method_46433(x + halfW + 6, actionY).method_46437(profilePanelWidth - halfW - 6, ROW_HEIGHT).method_46431());

        // Deletion goes through a confirmation screen; nothing is removed by this press itself.
        this.profileDeleteButton = method_37063(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.delete_profile"), b -> openDeleteProfileConfirm())
            .method_46433(x, deleteY).method_46437(profilePanelWidth, ROW_HEIGHT).method_46431());

        int openFolderWidth = profilePanelWidth;
        int openFolderHeight = ROW_HEIGHT;
        int openFolderX = x;
        this.profileOpenFolderButton = method_37063(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.open_profiles_folder"), b -> openConfigProfilesFolder())
            .method_46433(openFolderX, openFolderY).method_46437(openFolderWidth, openFolderHeight).method_46431());

        // Placed here so the Profiles tab gets Reset/Done under its own panel at the same Y as the
        // other tabs.
        initBottomActions(x, doneY);
    }

    private void initBottomActions(int x, int doneY) {
        // Two buttons with a 6-pixel gap; Reset clears every option covered by resetAll and
        // rebuilds, Done saves and leaves.
        int bottomButtonWidth = (profilePanelWidth - 6) / 2;
        method_37063(class_4185.method_46430(class_2561.method_43471("punchy.config.reset"), button -> {
            resetAll();
            rebuild();
        }).method_46433(x, doneY).method_46437(bottomButtonWidth, ROW_HEIGHT).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> saveAndClose()).method_46433(x + bottomButtonWidth + 6, doneY).method_46437(profilePanelWidth - bottomButtonWidth - 6, ROW_HEIGHT).method_46431());
    }

    /**
     * Derives the outer window and the sidebar and center section rectangles from the layout
     * values; the window is drawn 34 pixels above mainPanelTop to leave room for its title.
     */
    private void updateMainPanelBounds(int layoutX, int menuTop, int layoutWidth, int menuBottom) {
        this.mainPanelLeft = layoutX - 10;
        this.mainPanelRight = this.mainPanelLeft + layoutWidth;
        this.mainPanelTop = menuTop - 6;
        this.mainPanelBottom = menuBottom + 10;

        this.leftPanelLeft = layoutX - 4;
        this.leftPanelRight = layoutX + this.sidebarWidth + 4;
        this.leftPanelTop = menuTop - 4;
        this.leftPanelBottom = menuBottom + 4;

        this.centerPanelLeft = layoutX + this.sidebarWidth + SIDEBAR_GAP - 4;
        this.centerPanelRight = this.mainPanelRight - 6;
        this.centerPanelTop = menuTop - 4;
        this.centerPanelBottom = menuBottom + 4;

        this.rightPanelLeft = 0;
        this.rightPanelTop = 0;
        this.rightPanelRight = 0;
        this.rightPanelBottom = 0;
    }

    /**
     * Reloads the names from ConfigProfileManager and repairs the scroll offset, selection and
     * name field to match; clampSelection true re-picks the selection from the active profile,
     * false keeps a selection that is still in range.
     */
    private void refreshProfiles(boolean clampSelection) {
        this.profiles = ConfigProfileManager.listProfiles();
        this.activeProfileName = ConfigProfileManager.getActiveProfileName();
        // An active name whose profile no longer exists is cleared both here and in the manager,
        // so a deleted profile stops being marked active.
        if (this.activeProfileName != null && !profiles.contains(this.activeProfileName)) {
            this.activeProfileName = null;
            ConfigProfileManager.setActiveProfileName(null);
        }
        // With 10 profiles and 6 row buttons the list can scroll by 4, so the top row can show
        // profiles 0 through 4.
        int maxScroll = Math.max(0, profiles.size() - profileRowButtons.size());
        this.profileListScroll = class_3532.method_15340(this.profileListScroll, 0, maxScroll);
        if (profiles.isEmpty()) {
            selectedProfile = -1;
            if (profileNameInput != null) {
                profileNameInput.method_1852("");
            }
            return;
        }
        // When re-picking: the active profile's index if there is one, otherwise -1 with
        // clampSelection or 0 without; for example after a load of "b" in ["a","b"] the selection
        // becomes 1.
        if (selectedProfile < 0 || selectedProfile >= profiles.size() || clampSelection) {
            if (activeProfileName != null) {
                selectedProfile = profiles.indexOf(activeProfileName);
            } else {
                selectedProfile = clampSelection ? -1 : 0;
            }
            selectedProfile = class_3532.method_15340(selectedProfile, -1, profiles.size() - 1);
        }
        ensureSelectedVisibleInProfileList();
        String selected = selectedProfileName();
        if (profileNameInput != null) {
            profileNameInput.method_1852(selected == null ? "" : selected);
        }
    }

    /**
     * Fills each slot from profiles starting at profileListScroll; slots past the end stay visible
     * but inactive with empty text, and the active profile, not the highlighted one, gets the "> "
     * prefix.
     */
    private void updateProfileRowButtons() {
        for (int i = 0; i < profileRowButtons.size(); i++) {
            class_4185 rowButton = profileRowButtons.get(i);
            int index = profileListScroll + i;
            if (index < 0 || index >= profiles.size()) {
                rowButton.field_22764 = true;
                rowButton.field_22763 = false;
                rowButton.method_25355(class_2561.method_43473());
                continue;
            }
            String name = profiles.get(index);
            boolean selected = name != null && name.equals(activeProfileName);
            rowButton.field_22764 = true;
            rowButton.field_22763 = true;
            rowButton.method_25355(class_2561.method_43470((selected ? "> " : "") + name));
        }
    }

    /**
     * Ignores clicks on empty slots; otherwise selects the profile, shows its name for editing and
     * refreshes the row labels.
     */
    private void selectProfileAtVisibleRow(int row) {
        int index = profileListScroll + row;
        if (index < 0 || index >= profiles.size()) {
            return;
        }
        selectedProfile = index;
        String selectedName = selectedProfileName();
        if (selectedName != null && profileNameInput != null) {
            profileNameInput.method_1852(selectedName);
        }
        ensureSelectedVisibleInProfileList();
        updateProfileRowButtons();
    }

    /**
     * Scrolls only as far as needed: with 6 visible rows, selection 8 and scroll 0 the scroll
     * becomes 8 - 6 + 1 = 3, so rows show profiles 3 through 8.
     */
    private void ensureSelectedVisibleInProfileList() {
        if (selectedProfile < 0) {
            return;
        }
        int visible = profileRowButtons.size();
        if (selectedProfile < profileListScroll) {
            profileListScroll = selectedProfile;
        } else if (selectedProfile >= profileListScroll + visible) {
            profileListScroll = selectedProfile - visible + 1;
        }
        profileListScroll = class_3532.method_15340(profileListScroll, 0, Math.max(0, profiles.size() - visible));
    }

    /**
     * Returns null for -1 or a stale index, so callers such as Load and Delete do nothing without
     * a valid selection.
     */
    private String selectedProfileName() {
        if (selectedProfile < 0 || selectedProfile >= profiles.size()) {
            return null;
        }
        return profiles.get(selectedProfile);
    }

    /**
     * Finds the first exact name match; an unknown name leaves the selection unchanged.
     */
    private void selectProfileByName(String profileName) {
        if (profileName == null || profileName.isBlank()) {
            return;
        }
        for (int i = 0; i < profiles.size(); i++) {
            if (profileName.equals(profiles.get(i))) {
                selectedProfile = i;
                ensureSelectedVisibleInProfileList();
                if (profileNameInput != null) {
                    profileNameInput.method_1852(profileName);
                }
                return;
            }
        }
    }

    /**
     * The name is captured before the confirmation screen opens, so the profile deleted is the one
     * selected at the time of the press.
     */
    private void openDeleteProfileConfirm() {
        String name = selectedProfileName();
        class_310 client = this.field_22787;
        if (name == null || client == null) {
            return;
        }
        client.method_1507(new class_410(
            confirmed -> {
                // Profiles are reloaded only after a successful delete; either way the callback
                // returns to this screen instance.
                if (confirmed && ConfigProfileManager.deleteProfile(name)) {
                    refreshProfiles(true);
                    updateProfileRowButtons();
                }
                client.method_1507(this);
            },
            class_2561.method_43471("punchy.tuning.ui.confirm_delete_profile.title"),
            class_2561.method_43469("punchy.tuning.ui.confirm_delete_profile.message", name),
            class_2561.method_43471("punchy.tuning.ui.confirm_delete_profile.confirm"),
            class_2561.method_43471("gui.cancel")
        ));
    }

    /**
     * Half-open bounds: the right and bottom edges belong to the next pixel; a zero width or
     * height, as on other tabs, never matches.
     */
    private boolean isMouseOverProfileList(double x, double y) {
        return x >= profileListX && x < (profileListX + profileListW)
            && y >= profileListY && y < (profileListY + profileListH);
    }

    /**
     * Copies each option field from the loaded profile into the working copy, giving the blacklist
     * list and map new collections so later edits here do not write into the loaded object;
     * pack-selection maps are not copied and are taken from the live config on save.
     */
    private void applyProfileDataIntoCurrent(PunchyConfig.Data source) {
        if (source == null) {
            return;
        }
        this.data.renderArmorArmsFP = source.renderArmorArmsFP;
        this.data.interactiveStuffCompat = source.interactiveStuffCompat;
        this.data.bettercombatCompat = source.bettercombatCompat;
        this.data.swordBlockingCompat = source.swordBlockingCompat;
        this.data.animationSpeed = source.animationSpeed;
        this.data.enableMod = source.enableMod;
        this.data.enableTuning = source.enableTuning;
        this.data.disableResourcePackModelParts = source.disableResourcePackModelParts;
        this.data.disableArmPhysics = source.disableArmPhysics;
        this.data.disableNativeItemPhysics = source.disableNativeItemPhysics;
        this.data.disableBoatMinecartRaftModels = source.disableBoatMinecartRaftModels;
        this.data.disablePistonModels = source.disablePistonModels;
        this.data.disableChestModels = source.disableChestModels;
        this.data.disableEnchantingTableModels = source.disableEnchantingTableModels;
        this.data.disableBoatFirstPersonAnimations = source.disableBoatFirstPersonAnimations;
        this.data.disableEnhancedFireArmEffects = source.disableEnhancedFireArmEffects;
        this.data.enableBlurGlowAtDark = source.enableBlurGlowAtDark;
        this.data.enableCrawlAnimation = source.enableCrawlAnimation;
        this.data.enableClimbAnimation = source.enableClimbAnimation;
        this.data.enableSwimAnimation = source.enableSwimAnimation;
        this.data.enableElytraFlightAnimation = source.enableElytraFlightAnimation;
        this.data.disableNewKeyframeMoves = source.disableNewKeyframeMoves;
        this.data.enableCustomWalk = source.enableCustomWalk;
        this.data.enableSprintArmSwing = source.enableSprintArmSwing;
        this.data.enableFallArmAnimation = source.enableFallArmAnimation;
        this.data.sprintArmSwingIntensity = source.sprintArmSwingIntensity;
        this.data.sprintArmSwingSpeed = source.sprintArmSwingSpeed;
        this.data.enableFreezeShake = source.enableFreezeShake;
        this.data.enableFreezeArmOverlay = source.enableFreezeArmOverlay;
        this.data.enableMud = source.enableMud;
        this.data.enableSweat = source.enableSweat;
        this.data.enableBurn = source.enableBurn;
        this.data.enableParticles = source.enableParticles;
        this.data.enableModelPartsGlow = source.enableModelPartsGlow;
        this.data.firstPersonModelHideEnabled = source.firstPersonModelHideEnabled;
        this.data.firstPersonModelHidePitch = source.firstPersonModelHidePitch;
        this.data.itemBlacklist = source.itemBlacklist == null ? new ArrayList<>() : new ArrayList<>(source.itemBlacklist);
        this.data.blacklistApplyDualHanded = source.blacklistApplyDualHanded == null ? new LinkedHashMap<>() : new LinkedHashMap<>(source.blacklistApplyDualHanded);
        // The speed is pushed live here because the slider is rebuilt from data but does not
        // itself notify the animation manager until moved.
        PunchyAnimationManager.setAnimationSpeed(this.data.animationSpeed);
    }

    /**
     * Creates the profiles directory if needed so there is something to open; if the desktop API
     * is unsupported or any step throws, nothing happens.
     */
    private void openConfigProfilesFolder() {
        try {
            Path dir = ConfigProfileManager.profilesDirectoryPath();
            Files.createDirectories(dir);
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(dir.toFile());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Makes every base widget both inactive and hidden so nothing behind the modal can be clicked
     * or drawn; the search field is added after this call and stays visible.
     */
    private void suppressBaseWidgetsForBlacklistModal() {
        for (class_364 child : method_25396()) {
            if (child instanceof class_339 widget) {
                widget.field_22763 = false;
                widget.field_22764 = false;
            }
        }
    }

    /**
     * Adds a toggle row and its reset button to the shared scroll lists; the reset writes
     * resetValue through the same setter and relabels the toggle, so inverted disable flags are
     * handled by the setter.
     */
    private int addToggleWithResetScrollable(int row, int startX, int startY, int optionWidth, String labelKey, BooleanSupplier getter, Consumer<Boolean> setter, boolean resetValue) {
        int y = startY + optionRowOffset(row);
        class_4185 toggle = createToggleButton(startX, y, optionWidth, labelKey, getter, setter);
        registerAnimationWidget(toggle, y);
        class_4185 reset = class_4185.method_46430(class_2561.method_43471("punchy.config.reset.option"), button -> {
            setter.accept(resetValue);
            toggle.method_25355(toggleLabel(labelKey, resetValue));
        }).method_46433(startX + optionWidth + OPTION_RESET_GAP, y + 8).method_46437(RESET_WIDTH, 26).method_46431();
        registerAnimationWidget(reset, y + 8);
        toggleResetButtons.put(toggle, reset);
        return row + 1;
    }

    /**
     * Normalizes the typed text and adds it if valid: "  Minecraft:Stone_*  " becomes
     * "minecraft:stone_*", and "create:" loses its trailing colon and is checked as a bare
     * namespace "create". Invalid input is silently ignored and left in the field.
     */
    private void handleAddBlacklist() {
        if (blacklistInput == null) {
            return;
        }
        String raw = blacklistInput.method_1882();
        if (raw == null) {
            return;
        }
        String trimmed = raw.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) {
            return;
        }
        if (trimmed.endsWith(":")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (trimmed.indexOf(':') >= 0) {
            if (!isValidNamespacedBlacklistPattern(trimmed)) {
                return;
            }
        } else if (!isValidNamespace(trimmed)) {
            return;
        }
        if (data.itemBlacklist == null) {
            data.itemBlacklist = new ArrayList<>();
        }
        if (data.blacklistApplyDualHanded == null) {
            data.blacklistApplyDualHanded = new LinkedHashMap<>();
        }
        // Duplicates are not added twice, and putIfAbsent keeps an existing dual-hand choice for
        // an entry that was already present.
        if (!data.itemBlacklist.contains(trimmed)) {
            data.itemBlacklist.add(trimmed);
        }
        data.blacklistApplyDualHanded.putIfAbsent(trimmed, false);
        blacklistDraft = "";
        blacklistInput.method_1852("");
        rebuild();
    }

    /**
     * Accepts lowercase letters, digits, '_', '-' and '.' only; upper case already lowered by
     * callers, spaces and ':' are rejected, and blank input is invalid.
     */
    private static boolean isValidNamespace(String namespace) {
        if (namespace == null || namespace.isBlank()) {
            return false;
        }
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || c == '_'
                || c == '-'
                || c == '.';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires exactly one colon that is not the first character, a valid namespace before it and
     * a non-blank path after it: "a:b" passes, ":b", "a:" and "a:b:c" fail.
     */
    private static boolean isValidNamespacedBlacklistPattern(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        int firstColon = value.indexOf(':');
        if (firstColon <= 0 || firstColon != value.lastIndexOf(':')) {
            return false;
        }
        String namespace = value.substring(0, firstColon);
        String path = value.substring(firstColon + 1);
        if (!isValidNamespace(namespace) || path.isBlank()) {
            return false;
        }
        // The path may contain '*' and '?' wildcards.
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || c == '_'
                || c == '-'
                || c == '.'
                || c == '/'
                || c == '*'
                || c == '?';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the catalog on first use, filters it with the kept search text and namespace, starts
     * both scroll offsets at zero and rebuilds so base widgets are hidden and the search field is
     * added.
     */
    private void openBlacklistModal() {
        blacklistModalOpen = true;
        ensureBlacklistCatalog();
        refreshBlacklistFilteredEntries();
        blacklistModalScrollOffset = 0;
        blacklistNamespaceScrollOffset = 0;
        rebuild();
    }

    /**
     * Rebuilding with the flag cleared brings the hidden base widgets back and drops the search
     * field.
     */
    private void closeBlacklistModal() {
        if (!blacklistModalOpen) {
            return;
        }
        blacklistModalOpen = false;
        rebuild();
    }

    private void initBlacklistModalWidgets() {
        ensureBlacklistCatalog();
        computeBlacklistModalLayout();

        int searchX = blacklistModalLeft + 14;
        // The search field spans the modal's inner width with 14-pixel margins but is never
        // narrower than 140 pixels.
        int searchWidth = Math.max(140, (blacklistModalRight - 14) - searchX);
        int searchY = blacklistModalTop + 38;
        blacklistSearchInput = new class_342(this.field_22793, searchX, searchY, searchWidth, ROW_HEIGHT, class_2561.method_43471("punchy.config.blacklist.search"));
        blacklistSearchInput.method_1852(blacklistSearchDraft);
        blacklistSearchInput.method_47404(class_2561.method_43471("punchy.config.blacklist.search"));
        // Every change of the text stores it, jumps the list back to the top and recomputes the
        // filtered list at once.
        blacklistSearchInput.method_1863(value -> {
            blacklistSearchDraft = value == null ? "" : value;
            blacklistModalScrollOffset = 0;
            refreshBlacklistFilteredEntries();
        });
        method_37063(blacklistSearchInput);
    }

    /**
     * Builds the catalog once: every registry item except class_1802.field_8162 and duplicates by
     * lowercase id, plus the virtual entries from TaczBlacklistCompat, sorted by display name and
     * id, and one mod filter per namespace seen.
     */
    private void ensureBlacklistCatalog() {
        if (!blacklistCatalogEntries.isEmpty()) {
            return;
        }

        Set<String> namespaces = new LinkedHashSet<>();
        Set<String> seenIds = new HashSet<>();
        Collection<class_1792> catalogItems = getBlacklistCatalogItems();
        for (class_1792 item : catalogItems) {
            try {
                if (item == class_1802.field_8162) {
                    continue;
                }
                class_2960 id = resolveBlacklistCatalogId(item);
                if (id == null) {
                    continue;
                }
                // The lowercase id string is both the dedupe key and the entry id matched against
                // itemBlacklist entries.
                String key = id.toString().toLowerCase(Locale.ROOT);
                if (!seenIds.add(key)) {
                    continue;
                }

                class_1799 stack = createBlacklistCatalogStack(item);
                String displayName = resolveBlacklistCatalogDisplayName(stack, item, id);
                String namespace = id.method_12836().toLowerCase(Locale.ROOT);
                // Searches match anywhere in this combined lowercase string, so typing a mod
                // namespace finds all of its items even when their names do not mention it.
                String searchName = (displayName + " " + key + " " + namespace).toLowerCase(Locale.ROOT);

                blacklistCatalogEntries.add(new BlacklistCatalogEntry(key, namespace, displayName, searchName, stack));
                namespaces.add(namespace);
            } catch (Throwable ignored) {
            }
        }

        // Virtual entries are appended after the registry items, so an id already present from the
        // registry keeps its registry entry.
        appendTaczVirtualBlacklistEntries(namespaces);

        // Case-insensitive name order with the id as tie-breaker gives a stable order for items
        // that share a display name.
        blacklistCatalogEntries.sort((left, right) -> {
            int byName = left.displayName.compareToIgnoreCase(right.displayName);
            if (byName != 0) {
                return byName;
            }
            return left.id.compareTo(right.id);
        });

        // Filters are built from the namespace set, which holds each namespace once, and then
        // sorted by their shown names.
        for (String namespace : namespaces) {
            blacklistModFilters.add(new BlacklistModFilter(namespace, resolveModDisplayName(namespace)));
        }
        blacklistModFilters.sort((left, right) -> left.displayName.compareToIgnoreCase(right.displayName));
    }

    /**
     * Adds entries from TaczBlacklistCompat.collectGunEntries whose ids are not already in the
     * catalog, and records their namespaces so they get filter chips.
     */
    private void appendTaczVirtualBlacklistEntries(Set<String> namespaces) {
        Set<String> seenIds = new HashSet<>();
        for (BlacklistCatalogEntry entry : blacklistCatalogEntries) {
            seenIds.add(entry.id);
        }
        for (TaczBlacklistCompat.VirtualEntry entry : TaczBlacklistCompat.collectGunEntries()) {
            if (!seenIds.add(entry.id())) {
                continue;
            }
            blacklistCatalogEntries.add(new BlacklistCatalogEntry(
                entry.id(),
                entry.namespace(),
                entry.displayName(),
                entry.searchName(),
                entry.icon()));
            namespaces.add(entry.namespace());
        }
    }

    /**
     * Prefers the reflective Forge registry list when it returns items; otherwise walks
     * class_7923.field_41178.
     */
    private static Collection<class_1792> getBlacklistCatalogItems() {
        Collection<class_1792> forgeItems = getForgeRegistryItems();
        if (forgeItems != null && !forgeItems.isEmpty()) {
            return forgeItems;
        }

        List<class_1792> builtinItems = new ArrayList<>();
        for (class_1792 item : class_7923.field_41178) {
            builtinItems.add(item);
        }
        return builtinItems;
    }

    /**
     * Reads ForgeRegistries.ITEMS through reflection so the class compiles without Forge; it
     * returns null on other platforms, when the values are not a Collection, or on any throwable,
     * and keeps only class_1792 instances.
     */
    private static Collection<class_1792> getForgeRegistryItems() {
        if (Services.PLATFORM == null || !"forge".equalsIgnoreCase(Services.PLATFORM.getPlatformName())) {
            return null;
        }
        try {
            Class<?> forgeRegistriesClass = Class.forName("net.minecraftforge.registries.ForgeRegistries");
            Object itemRegistry = forgeRegistriesClass.getField("ITEMS").get(null);
            Method getValuesMethod = itemRegistry.getClass().getMethod("getValues");
            Object values = getValuesMethod.invoke(itemRegistry);
            if (!(values instanceof Collection<?> rawValues)) {
                return null;
            }
            List<class_1792> items = new ArrayList<>(rawValues.size());
            for (Object value : rawValues) {
                if (value instanceof class_1792 item) {
                    items.add(item);
                }
            }
            return items;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries the class_7923.field_41178 lookup first and falls back to the reflective Forge key
     * lookup; null means the item is left out of the catalog.
     */
    private static class_2960 resolveBlacklistCatalogId(class_1792 item) {
        if (item == null) {
            return null;
        }
        try {
            class_2960 id = class_7923.field_41178.method_10221(item);
            if (id != null && item != class_1802.field_8162) {
                return id;
            }
        } catch (Throwable ignored) {
        }

        class_2960 forgeId = resolveForgeItemId(item);
        if (forgeId != null) {
            return forgeId;
        }

        return null;
    }

    /**
     * Calls getKey on the Forge item registry by reflection and accepts the result only if it is a
     * class_2960; any other platform or failure yields null.
     */
    private static class_2960 resolveForgeItemId(class_1792 item) {
        if (item == null || Services.PLATFORM == null || !"forge".equalsIgnoreCase(Services.PLATFORM.getPlatformName())) {
            return null;
        }
        try {
            Class<?> forgeRegistriesClass = Class.forName("net.minecraftforge.registries.ForgeRegistries");
            Object itemRegistry = forgeRegistriesClass.getField("ITEMS").get(null);
            Method getKeyMethod = itemRegistry.getClass().getMethod("getKey", Object.class);
            Object result = getKeyMethod.invoke(itemRegistry, item);
            if (result instanceof class_2960 id) {
                return id;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Tries method_7854 first, then a direct class_1799 constructor, and finally
     * class_1799.field_8037, so every catalog entry has a non-null icon.
     */
    private static class_1799 createBlacklistCatalogStack(class_1792 item) {
        if (item == null) {
            return class_1799.field_8037;
        }
        try {
            class_1799 stack = item.method_7854();
            if (stack != null && !stack.method_7960()) {
                return stack;
            }
        } catch (Throwable ignored) {
        }
        try {
            return new class_1799(item);
        } catch (Throwable ignored) {
        }
        return class_1799.field_8037;
    }

    /**
     * Tries the stack's name, then a translation of the item's key, then the id string, and
     * finally "unknown:item", skipping any blank or failing step.
     */
    private static String resolveBlacklistCatalogDisplayName(class_1799 stack, class_1792 item, class_2960 id) {
        String displayName = null;
        if (stack != null && !stack.method_7960()) {
            try {
                displayName = stack.method_7964().getString();
            } catch (Throwable ignored) {
            }
        }
        if (displayName == null || displayName.isBlank()) {
            try {
                displayName = class_2561.method_43471(item.method_7876()).getString();
            } catch (Throwable ignored) {
            }
        }
        if (displayName == null || displayName.isBlank()) {
            displayName = id != null ? id.toString() : "unknown:item";
        }
        return displayName;
    }

    /**
     * Rebuilds the filtered view from the full catalog; an entry passes if it matches the selected
     * namespace exactly (when one is set) and, with a non-empty query, if the query occurs in its
     * id or search string.
     */
    private void refreshBlacklistFilteredEntries() {
        blacklistFilteredEntries.clear();
        String query = blacklistSearchDraft == null ? "" : blacklistSearchDraft.trim().toLowerCase(Locale.ROOT);

        for (BlacklistCatalogEntry entry : blacklistCatalogEntries) {
            if (!blacklistSelectedNamespace.isBlank() && !blacklistSelectedNamespace.equals(entry.namespace)) {
                continue;
            }
            // With query "iron", "minecraft:iron_ingot" passes through its id and an entry named
            // "Iron Sword" through its search string.
            if (!query.isEmpty() && !entry.id.contains(query) && !entry.searchName.contains(query)) {
                continue;
            }
            blacklistFilteredEntries.add(entry);
        }

        // Blacklisted entries first, then by name and id.
        blacklistFilteredEntries.sort((left, right) -> {
            boolean leftEnabled = isBlacklistEnabled(left.id);
            boolean rightEnabled = isBlacklistEnabled(right.id);
            if (leftEnabled != rightEnabled) {
                return leftEnabled ? -1 : 1;
            }
            int byName = left.displayName.compareToIgnoreCase(right.displayName);
            if (byName != 0) {
                return byName;
            }
            return left.id.compareTo(right.id);
        });

        // The bound used here is the maximum from the last overlay draw, which is recomputed for
        // the new list size on the next draw.
        blacklistModalScrollOffset = clamp(blacklistModalScrollOffset, 0, Math.max(0, blacklistModalMaxScroll));
    }

    /**
     * Centers a modal of at most 540x302; for a 540-wide modal the two 98-pixel footer buttons and
     * 8-pixel gap total 204 pixels and start (540 - 204) / 2 = 168 pixels from the left, 26 pixels
     * above the bottom.
     */
    private void computeBlacklistModalLayout() {
        int modalWidth = Math.min(540, this.field_22789 - 12);
        int modalHeight = Math.min(302, this.field_22790 - 12);
        this.blacklistModalLeft = (this.field_22789 - modalWidth) / 2;
        this.blacklistModalTop = (this.field_22790 - modalHeight) / 2;
        this.blacklistModalRight = this.blacklistModalLeft + modalWidth;
        this.blacklistModalBottom = this.blacklistModalTop + modalHeight;

        this.blacklistListLeft = this.blacklistModalLeft + 14;
        this.blacklistListRight = this.blacklistModalRight - 14;

        this.blacklistCloseButtonLeft = this.blacklistModalRight - 28;
        this.blacklistCloseButtonTop = this.blacklistModalTop + 8;
        this.blacklistCloseButtonRight = this.blacklistCloseButtonLeft + 20;
        this.blacklistCloseButtonBottom = this.blacklistCloseButtonTop + 20;

        int footerButtonWidth = 98;
        int footerButtonHeight = 18;
        int footerGap = 8;
        int footerTotalWidth = footerButtonWidth * 2 + footerGap;
        int footerStartX = this.blacklistModalLeft + (modalWidth - footerTotalWidth) / 2;
        int footerY = this.blacklistModalBottom - 26;

        this.blacklistResetButtonLeft = footerStartX;
        this.blacklistResetButtonTop = footerY;
        this.blacklistResetButtonRight = footerStartX + footerButtonWidth;
        this.blacklistResetButtonBottom = footerY + footerButtonHeight;
        this.blacklistDoneButtonLeft = this.blacklistResetButtonRight + footerGap;
        this.blacklistDoneButtonTop = footerY;
        this.blacklistDoneButtonRight = this.blacklistDoneButtonLeft + footerButtonWidth;
        this.blacklistDoneButtonBottom = footerY + footerButtonHeight;
    }

    /**
     * Replaces null blacklist structures with empty ones before any method that adds to or removes
     * from them.
     */
    private void ensureBlacklistDataStructures() {
        if (data.itemBlacklist == null) {
            data.itemBlacklist = new ArrayList<>();
        }
        if (data.blacklistApplyDualHanded == null) {
            data.blacklistApplyDualHanded = new LinkedHashMap<>();
        }
    }

    /**
     * Exact string match only, so a pattern entry such as "minecraft:*" does not mark
     * "minecraft:stone" as enabled in this modal.
     */
    private boolean isBlacklistEnabled(String entry) {
        if (entry == null || entry.isBlank() || data.itemBlacklist == null) {
            return false;
        }
        return data.itemBlacklist.contains(entry);
    }

    /**
     * Removes every copy of the entry before inserting it at index 0, so the list never holds it
     * twice and its position moves to the front.
     */
    private void moveBlacklistEntryToTop(String entry) {
        ensureBlacklistDataStructures();
        data.itemBlacklist.removeIf(existing -> entry.equals(existing));
        data.itemBlacklist.add(0, entry);
    }

    /**
     * Disabling removes the entry and its dual flag; enabling moves it to the front with dual off
     * unless a flag already exists, then re-sorts so enabled entries come first.
     */
    private void toggleBlacklistEnabled(String entry) {
        if (entry == null || entry.isBlank()) {
            return;
        }
        ensureBlacklistDataStructures();
        if (isBlacklistEnabled(entry)) {
            data.itemBlacklist.removeIf(existing -> entry.equals(existing));
            data.blacklistApplyDualHanded.remove(entry);
        } else {
            moveBlacklistEntryToTop(entry);
            data.blacklistApplyDualHanded.putIfAbsent(entry, false);
            // The offset goes back to the start of the list, where the enabled block is sorted.
            blacklistModalScrollOffset = 0;
        }
        refreshBlacklistFilteredEntries();
    }

    /**
     * Dual only applies to blacklisted entries, so on an unlisted entry this enables it with dual
     * on in one step; on a listed entry it flips the flag, and no re-sort is needed because order
     * depends only on enabled state and name.
     */
    private void toggleBlacklistDual(String entry) {
        if (entry == null || entry.isBlank()) {
            return;
        }
        ensureBlacklistDataStructures();
        // Turning on dual-handed for an entry that is not blacklisted also blacklists it.
        if (!isBlacklistEnabled(entry)) {
            moveBlacklistEntryToTop(entry);
            data.blacklistApplyDualHanded.put(entry, true);
            blacklistModalScrollOffset = 0;
            refreshBlacklistFilteredEntries();
            return;
        }
        boolean nextValue = !Boolean.TRUE.equals(data.blacklistApplyDualHanded.get(entry));
        data.blacklistApplyDualHanded.put(entry, nextValue);
    }

    /**
     * Clicking the selected chip clears the filter; clicking another selects it, and in both cases
     * the list is refiltered from the top. Namespaces that fail isValidNamespace are ignored.
     */
    private void toggleBlacklistNamespace(String namespace) {
        if (!isValidNamespace(namespace)) {
            return;
        }
        if (namespace.equals(blacklistSelectedNamespace)) {
            blacklistSelectedNamespace = "";
        } else {
            blacklistSelectedNamespace = namespace;
        }
        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * Uses "Minecraft" for the base namespace, the platform's display name when it differs from
     * the namespace ignoring case, and otherwise a humanized namespace.
     */
    private String resolveModDisplayName(String namespace) {
        if (namespace == null || namespace.isBlank()) {
            return "";
        }
        if ("minecraft".equals(namespace)) {
            return "Minecraft";
        }
        String resolved = Services.PLATFORM.getModDisplayName(namespace);
        if (resolved != null && !resolved.isBlank() && !resolved.equalsIgnoreCase(namespace)) {
            return resolved;
        }
        return humanizeNamespace(namespace);
    }

    /**
     * Turns '_' and '-' into spaces and capitalizes the first letter after each space:
     * "my_cool-mod" becomes "My Cool Mod".
     */
    private static String humanizeNamespace(String namespace) {
        String normalized = namespace.replace('_', ' ').replace('-', ' ').trim();
        if (normalized.isBlank()) {
            return namespace;
        }
        StringBuilder out = new StringBuilder(normalized.length());
        boolean capitalize = true;
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (c == ' ') {
                out.append(c);
                capitalize = true;
                continue;
            }
            if (capitalize) {
                out.append(Character.toUpperCase(c));
                capitalize = false;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * False for an empty filtered list, so the bulk Enable button reads off and a click on it
     * tries to enable, which does nothing when the list is empty.
     */
    private boolean allFilteredEnabled() {
        if (blacklistFilteredEntries.isEmpty()) {
            return false;
        }
        for (BlacklistCatalogEntry entry : blacklistFilteredEntries) {
            if (!isBlacklistEnabled(entry.id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every filtered entry is both blacklisted and dual-handed.
     */
    private boolean allFilteredDual() {
        if (blacklistFilteredEntries.isEmpty()) {
            return false;
        }
        for (BlacklistCatalogEntry entry : blacklistFilteredEntries) {
            if (!isBlacklistEnabled(entry.id)) {
                return false;
            }
            if (!isBlacklistDualHanded(entry.id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies enable or disable to every entry currently shown by the search and namespace filter,
     * leaving other blacklist entries alone.
     */
    private void setFilteredEnableAll(boolean enable) {
        if (blacklistFilteredEntries.isEmpty()) {
            return;
        }
        ensureBlacklistDataStructures();

        if (enable) {
            // Walk backwards so the filtered order is kept at the top of the list.
            for (int i = blacklistFilteredEntries.size() - 1; i >= 0; i--) {
                BlacklistCatalogEntry entry = blacklistFilteredEntries.get(i);
                moveBlacklistEntryToTop(entry.id);
                data.blacklistApplyDualHanded.putIfAbsent(entry.id, false);
            }
        } else {
            for (BlacklistCatalogEntry entry : blacklistFilteredEntries) {
                data.itemBlacklist.removeIf(existing -> entry.id.equals(existing));
                data.blacklistApplyDualHanded.remove(entry.id);
            }
        }

        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * Sets the dual flag on every filtered entry, first adding any unlisted one to the blacklist,
     * again walking backwards so they keep their shown order at the front.
     */
    private void setFilteredDualAll(boolean dual) {
        if (blacklistFilteredEntries.isEmpty()) {
            return;
        }
        ensureBlacklistDataStructures();
        for (int i = blacklistFilteredEntries.size() - 1; i >= 0; i--) {
            BlacklistCatalogEntry entry = blacklistFilteredEntries.get(i);
            if (!isBlacklistEnabled(entry.id)) {
                moveBlacklistEntryToTop(entry.id);
            }
            data.blacklistApplyDualHanded.put(entry.id, dual);
        }
        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * Restores only the two blacklist structures from a fresh PunchyConfig.Data, copying them into
     * new collections; all other options keep their edited values.
     */
    private void resetBlacklistOnly() {
        PunchyConfig.Data defaults = new PunchyConfig.Data();
        this.data.itemBlacklist = new ArrayList<>(defaults.itemBlacklist);
        this.data.blacklistApplyDualHanded = new LinkedHashMap<>(defaults.blacklistApplyDualHanded);
        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * Inclusive on all four edges, unlike isMouseOverProfileList.
     */
    private boolean isMouseInside(double mouseX, double mouseY, int left, int top, int right, int bottom) {
        return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
    }

    /**
     * Adds one full-width link row; the donate button is remembered so renderStyledButtons draws
     * it with the positive style.
     */
    private int addLinkButton(int row, int startX, int startY, int width, String labelKey, String url) {
        int y = startY + rowOffset(row);
        class_4185 linkButton = method_37063(class_4185.method_46430(class_2561.method_43471(labelKey), button -> openLink(url))
            .method_46433(startX, y).method_46437(width, ROW_HEIGHT)
            .method_46431());
        if ("punchy.config.support.donate".equals(labelKey)) {
            supportDonateButton = linkButton;
        }
        return row + 1;
    }

    /**
     * Opens a confirmation screen; the link opens only when confirmed, and either way the client
     * returns to this screen instance.
     */
    private void openLink(String url) {
        if (url == null || url.isBlank() || this.field_22787 == null) {
            return;
        }
        class_310 client = this.field_22787;
        client.method_1507(new class_407(confirmed -> {
            if (confirmed) {
                openUri(url);
            }
            client.method_1507(this);
        }, url, true));
    }

    /**
     * Opens the link in the system browser when the desktop API and browse action are supported;
     * otherwise, or on any exception, it does nothing.
     */
    private static void openUri(String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        try {
            if (!Desktop.isDesktopSupported()) {
                return;
            }
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                return;
            }
            desktop.browse(new URI(url));
        } catch (Exception ignored) {
        }
    }

    /**
     * Same row layout as the scrollable variant: a 42-high toggle plus a reset button 8 pixels
     * lower, both registered with the shared scroll lists, and the row counter advanced by one.
     */
    private int addToggleWithReset(int row, int startX, int startY, int optionWidth, String labelKey, BooleanSupplier getter, Consumer<Boolean> setter, boolean resetValue) {
        int y = startY + optionRowOffset(row);
        class_4185 toggle = createToggleButton(startX, y, optionWidth, labelKey, getter, setter);
        registerAnimationWidget(toggle, y);
        class_4185 reset = class_4185.method_46430(class_2561.method_43471("punchy.config.reset.option"), button -> {
            setter.accept(resetValue);
            toggle.method_25355(toggleLabel(labelKey, resetValue));
        }).method_46433(startX + optionWidth + OPTION_RESET_GAP, y + 8).method_46437(RESET_WIDTH, 26).method_46431();
        registerAnimationWidget(reset, y + 8);
        toggleResetButtons.put(toggle, reset);
        return row + 1;
    }

    /**
     * Builds the toggle directly instead of through createToggleButton, so it gets no hover
     * tooltip component, but it still registers its label key and state so it is drawn as a styled
     * toggle row.
     */
    private int addInteractiveStuffCompatToggle(int row, int startX, int startY, int optionWidth) {
        int y = startY + optionRowOffset(row);
        class_4185 toggle = class_4185.method_46430(interactiveStuffCompatLabel(data.interactiveStuffCompat), btn -> {
            data.interactiveStuffCompat = !data.interactiveStuffCompat;
            btn.method_25355(interactiveStuffCompatLabel(data.interactiveStuffCompat));
        }).method_46433(startX, y).method_46437(optionWidth, FEATURE_HEIGHT).method_46431();
        toggleLabelKeys.put(toggle, "punchy.config.option.interactive_stuff_compat");
        toggleStates.put(toggle, () -> data.interactiveStuffCompat);
        registerAnimationWidget(toggle, y);
        class_4185 reset = class_4185.method_46430(class_2561.method_43471("punchy.config.reset.option"), button -> {
            data.interactiveStuffCompat = false;
            toggle.method_25355(interactiveStuffCompatLabel(false));
        }).method_46433(startX + optionWidth + OPTION_RESET_GAP, y + 8).method_46437(RESET_WIDTH, 26).method_46431();
        registerAnimationWidget(reset, y + 8);
        toggleResetButtons.put(toggle, reset);
        return row + 1;
    }

    /**
     * The click handler reads the current value through the getter at click time, so a reset or
     * profile load between clicks is respected; the tooltip joins the label and, when translated,
     * the ".tooltip" key on a new line.
     */
    private class_4185 createToggleButton(int x, int y, int width, String labelKey, BooleanSupplier getter, Consumer<Boolean> setter) {
        class_4185 button = class_4185.method_46430(toggleLabel(labelKey, getter.getAsBoolean()), btn -> {
            boolean next = !getter.getAsBoolean();
            setter.accept(next);
            btn.method_25355(toggleLabel(labelKey, next));
        }).method_46433(x, y).method_46437(width, FEATURE_HEIGHT).method_46431();
        String tooltipKey = labelKey + ".tooltip";
        class_2561 tooltip = class_2561.method_43471(labelKey);
        if (class_1074.method_4663(tooltipKey)) {
            tooltip = tooltip.method_27661().method_27693("\n").method_10852(class_2561.method_43471(tooltipKey));
        }
        button.method_47400(class_7919.method_47407(tooltip));
        toggleLabelKeys.put(button, labelKey);
        toggleStates.put(button, getter);
        return button;
    }

    /**
     * Text is "label: on" or "label: off" using translation keys; drawStyledButton draws toggles
     * from their keys instead, so this text mainly matters for the widget's own message.
     */
    private class_2561 toggleLabel(String labelKey, boolean value) {
        return class_2561.method_43471(labelKey)
            .method_10852(class_2561.method_43470(": "))
            .method_10852(class_2561.method_43471(value ? "punchy.toggle.on" : "punchy.toggle.off"));
    }

    private class_2561 interactiveStuffCompatLabel(boolean value) {
        return class_2561.method_43471("punchy.config.option.interactive_stuff_compat")
            .method_10852(class_2561.method_43470(": "))
            .method_10852(class_2561.method_43471(value ? "punchy.toggle.on" : "punchy.toggle.off"));
    }

    /**
     * Applies and saves the working copy, updates the debug position flag and animation speed from
     * it, and returns to the parent; it runs for both the Done button and method_25419.
     */
    private void saveAndClose() {
        // Tuning requires the mod to be enabled.
        if (this.data.enableTuning && !this.data.enableMod) {
            this.data.enableMod = true;
        }

        // Pack selections are edited on other screens; keep their live values.
        PunchyConfig.Data live = PunchyConfig.snapshot();
        this.data.animationPackSelections = live.animationPackSelections == null
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(live.animationPackSelections);
        this.data.animationPackTypeSelections = live.animationPackTypeSelections == null
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(live.animationPackTypeSelections);
        this.data.mixSpecificForceOverride = live.mixSpecificForceOverride == null
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(live.mixSpecificForceOverride);
        PunchyConfig.applyAndSave(this.data);
        // Debug positions are on only when both tuning and the mod are enabled after the
        // adjustment above.
        PunchyDebug.setDebugPositionEnabled(this.data.enableTuning && this.data.enableMod);
        // The speed is read back from PunchyConfig after applying, so the animation manager
        // receives the stored value.
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    /**
     * Copies the default of each option from a fresh PunchyConfig.Data and gives the blacklist new
     * collections; pack-selection maps are not touched, and the caller rebuilds so widgets show
     * the defaults.
     */
    private void resetAll() {
        PunchyConfig.Data defaults = new PunchyConfig.Data();
        this.data.renderArmorArmsFP = defaults.renderArmorArmsFP;
        this.data.interactiveStuffCompat = defaults.interactiveStuffCompat;
        this.data.bettercombatCompat = defaults.bettercombatCompat;
        this.data.swordBlockingCompat = defaults.swordBlockingCompat;
        this.data.animationSpeed = defaults.animationSpeed;
        this.data.enableMod = defaults.enableMod;
        this.data.enableTuning = defaults.enableTuning;
        this.data.disableResourcePackModelParts = defaults.disableResourcePackModelParts;
        this.data.disableArmPhysics = defaults.disableArmPhysics;
        this.data.disableNativeItemPhysics = defaults.disableNativeItemPhysics;
        this.data.disableBoatMinecartRaftModels = defaults.disableBoatMinecartRaftModels;
        this.data.disablePistonModels = defaults.disablePistonModels;
        this.data.disableChestModels = defaults.disableChestModels;
        this.data.disableEnchantingTableModels = defaults.disableEnchantingTableModels;
        this.data.disableBoatFirstPersonAnimations = defaults.disableBoatFirstPersonAnimations;
        this.data.disableEnhancedFireArmEffects = defaults.disableEnhancedFireArmEffects;
        this.data.enableBlurGlowAtDark = defaults.enableBlurGlowAtDark;
        this.data.enableCrawlAnimation = defaults.enableCrawlAnimation;
        this.data.enableClimbAnimation = defaults.enableClimbAnimation;
        this.data.enableSwimAnimation = defaults.enableSwimAnimation;
        this.data.enableElytraFlightAnimation = defaults.enableElytraFlightAnimation;
        this.data.disableNewKeyframeMoves = defaults.disableNewKeyframeMoves;
        this.data.enableCustomWalk = defaults.enableCustomWalk;
        this.data.enableSprintArmSwing = defaults.enableSprintArmSwing;
        this.data.enableFallArmAnimation = defaults.enableFallArmAnimation;
        this.data.sprintArmSwingIntensity = defaults.sprintArmSwingIntensity;
        this.data.sprintArmSwingSpeed = defaults.sprintArmSwingSpeed;
        this.data.enableFreezeShake = defaults.enableFreezeShake;
        this.data.enableFreezeArmOverlay = defaults.enableFreezeArmOverlay;
        this.data.enableMud = defaults.enableMud;
        this.data.enableSweat = defaults.enableSweat;
        this.data.enableBurn = defaults.enableBurn;
        this.data.enableParticles = defaults.enableParticles;
        this.data.enableModelPartsGlow = defaults.enableModelPartsGlow;
        this.data.firstPersonModelHideEnabled = defaults.firstPersonModelHideEnabled;
        this.data.firstPersonModelHidePitch = defaults.firstPersonModelHidePitch;
        this.data.itemBlacklist = new ArrayList<>(defaults.itemBlacklist);
        this.data.blacklistApplyDualHanded = new LinkedHashMap<>(defaults.blacklistApplyDualHanded);
        PunchyAnimationManager.setAnimationSpeed(this.data.animationSpeed);
    }

    @Override
    public void method_25419() {
        // Closing the screen by this path saves the working copy too; there is no close without
        // saving.
        saveAndClose();
    }

    // The backdrop is drawn in method_25394 instead.
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
    }

    public void method_52752(class_332 graphics) {
    }

    /**
     * Draws the backdrop, then either the modal or the normal panels, widgets, help text,
     * scrollbars and tooltips.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        BedrockUiStyle.drawBackdrop(graphics, this.field_22789, this.field_22790);

        if (blacklistModalOpen) {
            // Base widgets are hidden at this point, so the superclass pass draws little more than
            // the search field before the overlay covers the screen.
            super.method_25394(graphics, mouseX, mouseY, delta);
            drawBlacklistModalOverlay(graphics, mouseX, mouseY);
            // The overlay is painted on top of the first pass, so the search field is drawn again
            // afterwards to appear above the modal background.
            if (blacklistSearchInput != null && blacklistSearchInput.field_22764) {
                blacklistSearchInput.method_25394(graphics, mouseX, mouseY, delta);
            }
            return;
        }

        drawConfigPanels(graphics);

        drawProfileListPanel(graphics);

        // Hide buttons and sliders during the vanilla pass so they can be drawn in the custom style afterwards.
        List<class_4185> styledButtons = new ArrayList<>();
        List<StyledConfigSlider> styledSliders = new ArrayList<>();
        // Only buttons and StyledConfigSlider instances are hidden for the superclass pass; text
        // fields such as the profile name input keep their visibility and are drawn by it.
        for (class_364 child : method_25396()) {
            if (child instanceof class_4185 button && button.field_22764) {
                styledButtons.add(button);
                button.field_22764 = false;
            } else if (child instanceof StyledConfigSlider slider && slider.field_22764) {
                styledSliders.add(slider);
                slider.field_22764 = false;
            }
        }
        super.method_25394(graphics, mouseX, mouseY, delta);
        // Flags are restored before the custom passes because renderStyledSliders and
        // renderStyledButtons skip widgets whose visibility flag is false.
        for (class_4185 button : styledButtons) {
            button.field_22764 = true;
        }
        for (StyledConfigSlider slider : styledSliders) {
            slider.field_22764 = true;
        }
        // Sliders come first because their backdrop spans the reset button area, and the reset
        // buttons are then drawn over it by renderStyledButtons.
        renderStyledSliders(graphics, mouseX, mouseY);
        renderStyledButtons(graphics, mouseX, mouseY);

        if (blacklistHelpLines != null && !blacklistHelpLines.isEmpty()) {
            int lineHeight = (int) Math.ceil(this.field_22793.field_2000 * 1.0F);
            for (int i = 0; i < blacklistHelpLines.size(); i++) {
                class_5481 line = blacklistHelpLines.get(i);
                int textX = blacklistHelpX;
                int textY = blacklistHelpY + i * lineHeight;
                graphics.method_51430(this.field_22793, line, textX, textY, 0xFFFFFFFF, false);
            }
        }

        if (tab == Tab.BLACKLIST && blacklistViewportHeight > 0 && !blacklistEntryButtons.isEmpty()) {
            int totalHeight = (blacklistEntryButtons.size() * blacklistEntryHeight) - ROW_SPACING;
            int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
            if (maxScroll > 0) {
                int barWidth = BLACKLIST_SCROLLBAR_WIDTH - 2;
                int barX = blacklistHelpX + blacklistHelpWidth - barWidth;
                int barTop = blacklistListStartY;
                int barBottom = blacklistListStartY + blacklistViewportHeight;
                int trackHeight = Math.max(1, barBottom - barTop);
                int thumbHeight = Math.max(8, Math.round(trackHeight * (blacklistViewportHeight / (float) totalHeight)));
                int thumbMax = trackHeight - thumbHeight;
                int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbMax * (blacklistScrollOffset / (float) maxScroll));
                int thumbTop = barTop + thumbOffset;
                int thumbBottom = Math.min(barBottom, thumbTop + thumbHeight);
                BedrockUiStyle.drawScrollbar(graphics, barX, barTop, barBottom, barWidth, thumbTop, thumbBottom, draggingBlacklistScrollbar);
            }
        }

        // With the Animation tab's numbers: track 226, thumb max(8, round(226 * 226 / 824)) = 62,
        // so the thumb travels 164 pixels and sits 82 pixels down at half scroll.
        if (animationViewportHeight > 0 && animationRowCount > 0) {
            int totalHeight = (animationRowCount * animationEntryHeight) - FEATURE_SPACING;
            int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
            if (maxScroll > 0) {
                int barWidth = BLACKLIST_SCROLLBAR_WIDTH - 2;
                int barX = Math.max(centerPanelLeft + 2, centerPanelRight - barWidth - 3);
                int barTop = animationListStartY;
                int barBottom = animationListStartY + animationViewportHeight;
                int trackHeight = Math.max(1, barBottom - barTop);
                int thumbHeight = Math.max(8, Math.round(trackHeight * (animationViewportHeight / (float) totalHeight)));
                int thumbMax = trackHeight - thumbHeight;
                int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbMax * (animationScrollOffset / (float) maxScroll));
                int thumbTop = barTop + thumbOffset;
                int thumbBottom = Math.min(barBottom, thumbTop + thumbHeight);
                BedrockUiStyle.drawScrollbar(graphics, barX, barTop, barBottom, barWidth, thumbTop, thumbBottom, draggingAnimationScrollbar);
            }
        }

        // Generic widget tooltips are drawn first; the loop then shows the option help for the
        // first visible hovered toggle only, so at most one option tooltip appears.
        BedrockUiStyle.drawTooltips(graphics, this.field_22793, this.method_25396(), mouseX, mouseY);
        for (Map.Entry<class_4185, String> entry : toggleLabelKeys.entrySet()) {
            if (!entry.getKey().field_22764 || !entry.getKey().method_25405(mouseX, mouseY)) {
                continue;
            }
            String key = entry.getValue();
            class_2561 help = class_2561.method_43471(key);
            if (class_1074.method_4663(key + ".tooltip")) {
                help = help.method_27661().method_27693("\n").method_10852(class_2561.method_43471(key + ".tooltip"));
            }
            BedrockUiStyle.drawTooltip(graphics, this.field_22793, help, mouseX, mouseY);
            break;
        }
    }

    /**
     * Paints a dark backdrop from 3 pixels left of the slider to 3 pixels past its reset button's
     * right edge, then draws the slider with its value text, while both the slider and its reset
     * button are visible.
     */
    private void renderStyledSliders(class_332 graphics, int mouseX, int mouseY) {
        for (class_364 child : method_25396()) {
            if (child instanceof StyledConfigSlider slider && slider.field_22764) {
                class_4185 reset = sliderResetButtons.get(slider);
                if (reset != null && reset.field_22764) {
                    graphics.method_25294(slider.method_46426() - 3, slider.method_46427() - 3, reset.method_46426() + reset.method_25368() + 3, slider.method_46427() + slider.method_25364() + 1, 0xFF313233);
                }
                slider.drawStyled(graphics, mouseX, mouseY);
            }
        }
    }

    /**
     * Draws the titled window and the sidebar and center sections using the bounds from
     * updateMainPanelBounds.
     */
    private void drawConfigPanels(class_332 graphics) {
        BedrockUiStyle.drawWindow(graphics, this.field_22793, this.field_22785.getString(), mainPanelLeft, Math.max(2, mainPanelTop - 34), mainPanelRight, mainPanelBottom);
        BedrockUiStyle.drawSection(graphics, leftPanelLeft, leftPanelTop, leftPanelRight, leftPanelBottom, true);
        BedrockUiStyle.drawSection(graphics, centerPanelLeft, centerPanelTop, centerPanelRight, centerPanelBottom, false);
        BedrockUiStyle.drawSection(graphics, rightPanelLeft, rightPanelTop, rightPanelRight, rightPanelBottom, false);
    }

    private void drawSectionPanel(class_332 graphics, int left, int top, int right, int bottom, int fill, int border) {
        graphics.method_25294(left, top, right, bottom, fill);
        graphics.method_25294(left, top, right, top + 1, border);
        graphics.method_25294(left, bottom - 1, right, bottom, border);
        graphics.method_25294(left, top, left + 1, bottom, border);
        graphics.method_25294(right - 1, top, right, bottom, border);
    }

    /**
     * Draws a list well behind the profile row buttons; it is skipped on tabs where the list size
     * was zeroed.
     */
    private void drawProfileListPanel(class_332 graphics) {
        if (profileListW <= 0 || profileListH <= 0) {
            return;
        }
        int x0 = profileListX;
        int y0 = profileListY;
        int x1 = profileListX + profileListW;
        int y1 = profileListY + profileListH;
        BedrockUiStyle.drawListWell(graphics, x0, y0, x1, y1);
    }

    /**
     * The delete-profile button gets the destructive style and the donate link the positive style;
     * every other visible button uses drawStyledButton's default rules.
     */
    private void renderStyledButtons(class_332 graphics, int mouseX, int mouseY) {
        for (class_364 child : method_25396()) {
            if (child instanceof class_4185 button && button.field_22764) {
                boolean destructive = button == profileDeleteButton;
                boolean positive = button == supportDonateButton;
                drawStyledButton(graphics, button, mouseX, mouseY, destructive, positive);
            }
        }
    }

    /**
     * Toggles are drawn as full rows with label, description, state and the reset area; other
     * buttons are marked selected when their text equals the current tab's label, and positive
     * when their text equals the translated "gui.done".
     */
    private void drawStyledButton(class_332 graphics, class_4185 button, int mouseX, int mouseY, boolean destructive, boolean positive) {
        String buttonLabel = button.method_25369() == null ? "" : button.method_25369().getString();
        String toggleKey = toggleLabelKeys.get(button);
        BooleanSupplier toggleState = toggleStates.get(button);
        if (toggleKey != null && toggleState != null) {
            boolean toggleOn = toggleState.getAsBoolean();
            String optionLabel = class_2561.method_43471(toggleKey).getString();
            String tooltipKey = toggleKey + ".tooltip";
            String description = class_2561.method_43471(tooltipKey).getString();
            // A translation lookup with no entry gives back the key itself, so equality with the
            // key means there is no description and a generic one is used.
            if (description.equals(tooltipKey)) {
                description = class_2561.method_43471("punchy.config.option.toggle_description").getString();
            }
            String stateLabel = class_2561.method_43471(toggleOn ? "punchy.toggle.on" : "punchy.toggle.off").getString();
            boolean highlighted = button.method_25405(mouseX, mouseY) || button.method_25370();
            class_4185 reset = toggleResetButtons.get(button);
            // The row is drawn out to the reset button's right edge with its width plus 6 pixels
            // reserved, so the reset button drawn later sits inside the row.
            int visualRight = reset == null ? button.method_46426() + button.method_25368() : reset.method_46426() + reset.method_25368();
            int reservedRight = reset == null ? 0 : reset.method_25368() + ROW_SPACING;
            BedrockUiStyle.drawToggleRow(graphics, this.field_22793, optionLabel, description, stateLabel, button.method_46426(), button.method_46427(), visualRight, button.method_46427() + button.method_25364(), reservedRight, toggleOn, highlighted);
            return;
        }
        boolean selected = false;
        for (Tab candidate : Tab.values()) {
            if (candidate == tab && button.method_25369().getString().equals(class_2561.method_43471(candidate.labelKey).getString())) {
                selected = true;
                break;
            }
        }
        boolean done = button.method_25369().getString().equals(class_2561.method_43471("gui.done").getString());
        BedrockUiStyle.drawButton(graphics, this.field_22793, button, mouseX, mouseY, selected, positive || done, destructive, false);
    }

    private String resolveScrollableButtonLabel(String label, int maxTextWidth, boolean hovered) {
        if (label == null || label.isEmpty()) {
            return "";
        }
        if (this.field_22793.method_1727(label) <= maxTextWidth) {
            return label;
        }
        if (!hovered) {
            if (maxTextWidth > this.field_22793.method_1727("...")) {
                return this.field_22793.method_27523(label, maxTextWidth - this.field_22793.method_1727("...")) + "...";
            }
            return this.field_22793.method_27523(label, maxTextWidth);
        }

        // While hovered, scroll the text as a marquee.
        String cycle = label + "   ";
        int cycleLength = cycle.length();
        if (cycleLength <= 1) {
            return this.field_22793.method_27523(label, maxTextWidth);
        }
        long tick = System.currentTimeMillis() / 150L;
        int offset = (int) (tick % cycleLength);
        String shifted = cycle.substring(offset) + cycle.substring(0, offset);
        String visible = this.field_22793.method_27523(shifted, maxTextWidth);
        if (visible.isBlank()) {
            visible = this.field_22793.method_27523(label, maxTextWidth);
        }
        return visible;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (blacklistModalOpen) {
            // Non-left presses are consumed while the modal is open so they cannot reach anything
            // behind it.
            if (button != 0) {
                return true;
            }
            if (isMouseOverBlacklistModalScrollbar(mouseX, mouseY)) {
                draggingBlacklistModalScrollbar = true;
                updateBlacklistModalScrollFromMouse(mouseY);
                return true;
            }
            if (super.method_25402(mouseX, mouseY, button)) {
                return true;
            }
            if (isMouseOverBlacklistNamespaceScrollbar(mouseX, mouseY)) {
                draggingBlacklistNamespaceScrollbar = true;
                updateBlacklistNamespaceScrollFromMouse(mouseY);
                return true;
            }
            if (isMouseInside(mouseX, mouseY, blacklistResetButtonLeft, blacklistResetButtonTop, blacklistResetButtonRight, blacklistResetButtonBottom)) {
                resetBlacklistOnly();
                return true;
            }
            if (isMouseInside(mouseX, mouseY, blacklistDoneButtonLeft, blacklistDoneButtonTop, blacklistDoneButtonRight, blacklistDoneButtonBottom)) {
                closeBlacklistModal();
                return true;
            }
            for (BlacklistHitbox hitbox : blacklistNamespaceHitboxes) {
                if (isMouseInside(mouseX, mouseY, hitbox.left, hitbox.top, hitbox.right, hitbox.bottom)) {
                    toggleBlacklistNamespace(hitbox.key);
                    return true;
                }
            }
            for (BlacklistHitbox hitbox : blacklistEnableHitboxes) {
                if (isMouseInside(mouseX, mouseY, hitbox.left, hitbox.top, hitbox.right, hitbox.bottom)) {
                    if (BLACKLIST_BULK_ENABLE_KEY.equals(hitbox.key)) {
                        setFilteredEnableAll(!allFilteredEnabled());
                    } else {
                        toggleBlacklistEnabled(hitbox.key);
                    }
                    return true;
                }
            }
            for (BlacklistHitbox hitbox : blacklistDualHitboxes) {
                if (isMouseInside(mouseX, mouseY, hitbox.left, hitbox.top, hitbox.right, hitbox.bottom)) {
                    if (BLACKLIST_BULK_DUAL_KEY.equals(hitbox.key)) {
                        setFilteredDualAll(!allFilteredDual());
                    } else {
                        toggleBlacklistDual(hitbox.key);
                    }
                    return true;
                }
            }
            // Clicks inside the modal never reach the widgets behind it.
            if (isMouseInside(mouseX, mouseY, blacklistModalLeft, blacklistModalTop, blacklistModalRight, blacklistModalBottom)) {
                return true;
            }
            // Outside the modal the base widgets are hidden and inactive, so this mainly lets the
            // superclass handle clicks on empty space.
            return super.method_25402(mouseX, mouseY, button);
        }
        // Scrollbar grabs are tested before the superclass so a press on a bar does not also reach
        // a row widget beneath it.
        if (button == 0) {
            if (isMouseOverBlacklistScrollbar(mouseX, mouseY)) {
                draggingBlacklistScrollbar = true;
                updateBlacklistScrollFromMouse(mouseY);
                return true;
            }
            if (isMouseOverAnimationScrollbar(mouseX, mouseY)) {
                draggingAnimationScrollbar = true;
                updateAnimationScrollFromMouse(mouseY);
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0) {
            if (draggingBlacklistModalScrollbar) {
                updateBlacklistModalScrollFromMouse(mouseY);
                return true;
            }
            if (draggingBlacklistNamespaceScrollbar) {
                updateBlacklistNamespaceScrollFromMouse(mouseY);
                return true;
            }
            if (!blacklistModalOpen && draggingBlacklistScrollbar) {
                updateBlacklistScrollFromMouse(mouseY);
                return true;
            }
            if (!blacklistModalOpen && draggingAnimationScrollbar) {
                updateAnimationScrollFromMouse(mouseY);
                return true;
            }
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Every drag flag is cleared on a left release, wherever the mouse is.
        if (button == 0) {
            draggingBlacklistModalScrollbar = false;
            draggingBlacklistNamespaceScrollbar = false;
            draggingBlacklistScrollbar = false;
            draggingAnimationScrollbar = false;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
        if (!blacklistModalOpen && isMouseOverProfileList(mouseX, mouseY)) {
            int maxScroll = Math.max(0, profiles.size() - profileRowButtons.size());
            if (maxScroll > 0) {
                // Moves one row per wheel event whatever the delta size; if the list cannot scroll
                // the event falls through to the next handler.
                profileListScroll = class_3532.method_15340(profileListScroll - (int) Math.signum(scrollDeltaY), 0, maxScroll);
                updateProfileRowButtons();
                return true;
            }
        }
        if (handleBlacklistNamespaceScroll(mouseX, mouseY, scrollDeltaY)) {
            return true;
        }
        if (handleBlacklistModalScroll(mouseX, mouseY, scrollDeltaY)) {
            return true;
        }
        if (handleBlacklistScroll(mouseX, mouseY, scrollDeltaY)) {
            return true;
        }
        if (handleAnimationScroll(mouseX, mouseY, scrollDeltaY)) {
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
    }

    /**
     * Scrolls the modal item list by 22 pixels per wheel unit while the mouse is over its
     * scrollable part; a positive delta lowers the offset and shows earlier rows.
     */
    private boolean handleBlacklistModalScroll(double mouseX, double mouseY, double scrollDelta) {
        if (!blacklistModalOpen) {
            return false;
        }
        if (blacklistModalMaxScroll <= 0) {
            return false;
        }
        if (!isMouseInside(mouseX, mouseY, blacklistListLeft, blacklistScrollableListTop, blacklistListRight, blacklistListBottom)) {
            return false;
        }
        int deltaPixels = (int) Math.round(scrollDelta * BLACKLIST_MODAL_ROW_HEIGHT);
        blacklistModalScrollOffset = clamp(blacklistModalScrollOffset - deltaPixels, 0, blacklistModalMaxScroll);
        return true;
    }

    private boolean handleBlacklistNamespaceScroll(double mouseX, double mouseY, double scrollDelta) {
        if (!blacklistModalOpen) {
            return false;
        }
        if (blacklistNamespaceMaxScroll <= 0) {
            return false;
        }
        if (!isMouseInside(mouseX, mouseY, blacklistNamespaceAreaLeft, blacklistNamespaceAreaTop, blacklistNamespaceAreaRight, blacklistNamespaceAreaBottom)) {
            return false;
        }
        // One wheel unit moves 20 pixels, which is one chip row of 16 plus its 4-pixel gap.
        int deltaPixels = (int) Math.round(scrollDelta * (18 + 2));
        blacklistNamespaceScrollOffset = clamp(blacklistNamespaceScrollOffset - deltaPixels, 0, blacklistNamespaceMaxScroll);
        return true;
    }

    /**
     * The grab area is the rightmost 10 pixels of the list, from the top of the scrollable part to
     * the list bottom.
     */
    private boolean isMouseOverBlacklistModalScrollbar(double mouseX, double mouseY) {
        if (!blacklistModalOpen || blacklistModalMaxScroll <= 0) {
            return false;
        }
        int barWidth = 10;
        int barX = blacklistListRight - barWidth;
        return isMouseInside(mouseX, mouseY, barX, blacklistScrollableListTop, barX + barWidth, blacklistListBottom);
    }

    private boolean isMouseOverBlacklistNamespaceScrollbar(double mouseX, double mouseY) {
        if (!blacklistModalOpen || blacklistNamespaceMaxScroll <= 0) {
            return false;
        }
        int barWidth = 10;
        int barX = blacklistNamespaceAreaRight - barWidth;
        return isMouseInside(mouseX, mouseY, barX, blacklistNamespaceAreaTop, barX + barWidth, blacklistNamespaceAreaBottom);
    }

    /**
     * Maps the mouse position on the track straight to an offset without snapping: with a
     * 108-pixel track, the mouse 54 pixels down and a maximum of 2092, the offset becomes 1046.
     */
    private void updateBlacklistModalScrollFromMouse(double mouseY) {
        if (blacklistModalMaxScroll <= 0) {
            return;
        }
        int barTop = blacklistScrollableListTop;
        int barBottom = blacklistListBottom;
        int track = Math.max(1, barBottom - barTop);
        double ratio = (mouseY - barTop) / (double) track;
        blacklistModalScrollOffset = clamp((int) Math.round(ratio * blacklistModalMaxScroll), 0, blacklistModalMaxScroll);
    }

    private void updateBlacklistNamespaceScrollFromMouse(double mouseY) {
        if (blacklistNamespaceMaxScroll <= 0) {
            return;
        }
        int barTop = blacklistNamespaceAreaTop;
        int barBottom = blacklistNamespaceAreaBottom;
        int track = Math.max(1, barBottom - barTop);
        double ratio = (mouseY - barTop) / (double) track;
        blacklistNamespaceScrollOffset = clamp((int) Math.round(ratio * blacklistNamespaceMaxScroll), 0, blacklistNamespaceMaxScroll);
    }

    /**
     * Lays the chips out like the draw loop without drawing and returns the height they need: each
     * chip is its text width plus 18, at least 50 and at most the row width, wrapping to a new row
     * of 16 + 4 pixels when it would pass chipContentRight.
     */
    private int computeBlacklistChipTotalHeight(int chipLeft, int chipContentRight, int chipHeight, int chipGap) {
        int chipLayoutX = chipLeft;
        int chipLayoutY = 0;
        int chipTotalHeight = chipHeight;
        for (BlacklistModFilter filter : blacklistModFilters) {
            int chipWidth = Math.min(chipContentRight - chipLeft, Math.max(50, this.field_22793.method_1727(filter.displayName) + 18));
            if (chipLayoutX + chipWidth > chipContentRight) {
                chipLayoutX = chipLeft;
                chipLayoutY += chipHeight + chipGap;
            }
            chipTotalHeight = Math.max(chipTotalHeight, chipLayoutY + chipHeight);
            chipLayoutX += chipWidth + chipGap;
        }
        return chipTotalHeight;
    }

    /**
     * Recomputes the modal layout, draws the window, chips, bulk row, item rows, scrollbars and
     * footer, and records every clickable rectangle for the click handler; the list bounds and
     * maximum scrolls used by the wheel and drag handlers are also set here.
     */
    private void drawBlacklistModalOverlay(class_332 graphics, int mouseX, int mouseY) {
        ensureBlacklistCatalog();
        computeBlacklistModalLayout();
        // Hitboxes are cleared and re-added as things are drawn, so only rectangles visible in
        // this frame can be clicked until the next draw.
        blacklistNamespaceHitboxes.clear();
        blacklistEnableHitboxes.clear();
        blacklistDualHitboxes.clear();

        class_2561 titleLabel = class_2561.method_43471("punchy.config.blacklist.modal_title");
        String titleText = titleLabel.getString();
        // Falls back to fixed text when the title key has no translation and the lookup returns
        // the key itself.
        if (titleText == null || titleText.isBlank() || titleText.equals("punchy.config.blacklist.modal_title")) {
            titleText = "Item Blacklist";
        }
        BedrockUiStyle.drawWindow(graphics, this.field_22793, titleText, blacklistModalLeft, blacklistModalTop, blacklistModalRight, blacklistModalBottom);

        int namespaceTitleY = blacklistModalTop + 68;
        String globalLabel = class_1074.method_4662("punchy.config.blacklist.global");
        if (globalLabel == null || globalLabel.isBlank() || globalLabel.equals("punchy.config.blacklist.global")) {
            globalLabel = "Filtrar por mod";
        }
        graphics.method_25303(this.field_22793, globalLabel, blacklistModalLeft + 14, namespaceTitleY, 0xFFC6C6C6);

        int chipLeft = blacklistModalLeft + 14;
        int chipRight = blacklistModalRight - 18;
        int chipHeight = 16;
        int chipGap = 4;
        int chipViewportTop = namespaceTitleY + 12;
        // Modals shorter than 260 pixels show one chip row; a two-row strip is 16 * 2 + 4 = 36
        // pixels tall.
        int filterRows = (blacklistModalBottom - blacklistModalTop) < 260 ? 1 : BLACKLIST_MODAL_FILTER_ROWS;
        int chipViewportHeight = (chipHeight * filterRows) + (chipGap * (filterRows - 1));
        int chipViewportBottom = chipViewportTop + chipViewportHeight;
        int chipBarWidth = 10;
        int chipContentRight = chipRight;
        // The chips are laid out twice because a scrollbar takes 12 pixels of width, which can
        // push chips onto further rows and change the height that needs scrolling.
        int chipTotalHeight = computeBlacklistChipTotalHeight(chipLeft, chipContentRight, chipHeight, chipGap);
        blacklistNamespaceMaxScroll = Math.max(0, chipTotalHeight - chipViewportHeight);
        // With a scrollbar the chips have less room, so lay them out again.
        if (blacklistNamespaceMaxScroll > 0) {
            chipContentRight = chipRight - chipBarWidth - 2;
            chipTotalHeight = computeBlacklistChipTotalHeight(chipLeft, chipContentRight, chipHeight, chipGap);
            blacklistNamespaceMaxScroll = Math.max(0, chipTotalHeight - chipViewportHeight);
        }
        blacklistNamespaceScrollOffset = clamp(blacklistNamespaceScrollOffset, 0, blacklistNamespaceMaxScroll);
        blacklistNamespaceAreaLeft = chipLeft;
        blacklistNamespaceAreaRight = chipRight;
        blacklistNamespaceAreaTop = chipViewportTop;
        blacklistNamespaceAreaBottom = chipViewportBottom;

        int chipX = chipLeft;
        int chipY = 0;
        int chipRow = 0;
        int chipRowHeight = chipHeight + chipGap;
        // With an offset of 20 and 20-pixel chip rows, row 1 is the first drawn and rows 1 and 2
        // are the only candidates in a two-row strip.
        int firstVisibleChipRow = Math.max(0, blacklistNamespaceScrollOffset / Math.max(1, chipRowHeight));
        int lastVisibleChipRowExclusive = firstVisibleChipRow + filterRows;

        for (BlacklistModFilter filter : blacklistModFilters) {
            String label = filter.displayName;
            int chipWidth = Math.min(chipContentRight - chipLeft, Math.max(50, this.field_22793.method_1727(label) + 18));
            if (chipX + chipWidth > chipContentRight) {
                chipX = chipLeft;
                chipY += chipHeight + chipGap;
                chipRow++;
            }
            // Skipped chips still advance chipX so row wrapping stays identical to
            // computeBlacklistChipTotalHeight.
            if (chipRow < firstVisibleChipRow || chipRow >= lastVisibleChipRowExclusive) {
                chipX += chipWidth + chipGap;
                continue;
            }
            int drawTop = chipViewportTop + chipY - blacklistNamespaceScrollOffset;
            int drawBottom = drawTop + chipHeight;
            if (drawBottom <= chipViewportTop || drawTop >= chipViewportBottom) {
                chipX += chipWidth + chipGap;
                continue;
            }
            boolean selected = filter.namespace.equals(blacklistSelectedNamespace);
            boolean highlighted = isMouseInside(mouseX, mouseY, chipX, drawTop, chipX + chipWidth, drawBottom);
            BedrockUiStyle.drawRawButton(graphics, this.field_22793, label, chipX, drawTop, chipX + chipWidth, drawBottom, highlighted, selected, false, false);
            // The hitbox is clipped to the strip so a partly scrolled chip can only be clicked on
            // its visible part.
            int clippedTop = Math.max(drawTop, chipViewportTop);
            int clippedBottom = Math.min(drawBottom, chipViewportBottom);
            if (clippedBottom > clippedTop) {
                blacklistNamespaceHitboxes.add(new BlacklistHitbox(chipX, clippedTop, chipX + chipWidth, clippedBottom, filter.namespace));
            }
            chipX += chipWidth + chipGap;
        }

        if (blacklistNamespaceMaxScroll > 0) {
            int barX = chipRight - chipBarWidth;
            int trackHeight = Math.max(1, chipViewportBottom - chipViewportTop);
            // The thumb is sized by the visible share of the chip height, at least 10 pixels, and
            // moved along the rest of the track in proportion to the offset.
            int thumbHeight = Math.max(10, Math.round(trackHeight * (chipViewportHeight / (float) chipTotalHeight)));
            int thumbMax = trackHeight - thumbHeight;
            int thumbOffset = blacklistNamespaceMaxScroll == 0 ? 0 : Math.round(thumbMax * (blacklistNamespaceScrollOffset / (float) blacklistNamespaceMaxScroll));
            BedrockUiStyle.drawScrollbar(graphics, barX, chipViewportTop, chipViewportBottom, chipBarWidth, chipViewportTop + thumbOffset, Math.min(chipViewportBottom, chipViewportTop + thumbOffset + thumbHeight), draggingBlacklistNamespaceScrollbar);
        }

        // Example for a 302-tall modal with top T: chips end at T + 116, the list runs from T +
        // 126 to T + 268 and is rounded down to 6 rows of 22, ending at T + 258; the scrollable
        // part starts at T + 150 and is 108 pixels tall.
        blacklistListLeft = blacklistModalLeft + 14;
        blacklistListRight = blacklistModalRight - 14;
        blacklistListTop = chipViewportBottom + 10;
        blacklistListBottom = blacklistResetButtonTop - 8;
        // If the footer leaves no room the list is given one row anyway, so later math never sees
        // a zero or negative height.
        if (blacklistListBottom <= blacklistListTop) {
            blacklistListBottom = blacklistListTop + BLACKLIST_MODAL_ROW_HEIGHT;
        }
        int rawViewportHeight = blacklistListBottom - blacklistListTop;
        int viewportRows = Math.max(1, rawViewportHeight / BLACKLIST_MODAL_ROW_HEIGHT);
        int viewportHeight = viewportRows * BLACKLIST_MODAL_ROW_HEIGHT;
        blacklistListBottom = blacklistListTop + viewportHeight;
        // The first row holds the bulk actions and does not scroll.
        blacklistScrollableListTop = blacklistListTop + BLACKLIST_MODAL_ROW_HEIGHT + 2;

        int scrollableViewportHeight = Math.max(1, blacklistListBottom - blacklistScrollableListTop);
        int totalHeight = blacklistFilteredEntries.size() * BLACKLIST_MODAL_ROW_HEIGHT;
        // With 100 filtered entries the content is 2200 pixels, so the 108-pixel viewport can
        // scroll 2092 pixels.
        blacklistModalMaxScroll = Math.max(0, totalHeight - scrollableViewportHeight);
        blacklistModalScrollOffset = clamp(blacklistModalScrollOffset, 0, blacklistModalMaxScroll);

        BedrockUiStyle.drawListWell(graphics, blacklistListLeft, blacklistListTop, blacklistListRight, blacklistListBottom);

        // Rows stop 12 pixels short of the right edge when a scrollbar is needed and 1 pixel short
        // otherwise.
        int listContentRight = blacklistListRight - (blacklistModalMaxScroll > 0 ? BLACKLIST_SCROLLBAR_WIDTH + 2 : 1);

        // Enable and Dual buttons are each a quarter of the row width but at most 74 pixels,
        // right-aligned 6 pixels from the content edge with 6 pixels between them.
        int actionEnableWidth = Math.min(74, (listContentRight - blacklistListLeft) / 4);
        int actionDualWidth = actionEnableWidth;
        int actionGap = 6;
        int contentRight = listContentRight - 6;
        int dualLeft = contentRight - actionDualWidth;
        int enableLeft = dualLeft - actionGap - actionEnableWidth;

        boolean bulkEnableOn = allFilteredEnabled();
        boolean bulkDualOn = allFilteredDual();

        int bulkTop = blacklistListTop;
        int bulkBottom = bulkTop + BLACKLIST_MODAL_ROW_HEIGHT;
        graphics.method_25294(blacklistListLeft + 1, bulkTop, listContentRight, bulkTop + 1, 0xFF5D5E60);
        graphics.method_25294(blacklistListLeft + 1, bulkTop + 1, listContentRight, bulkBottom, 0xFF313233);
        graphics.method_25294(blacklistListLeft + 1, bulkBottom - 1, listContentRight, bulkBottom, 0xFF5D5E60);

        String bulkLabel = class_1074.method_4662("punchy.config.blacklist.bulk");
        if (bulkLabel == null || bulkLabel.isBlank() || bulkLabel.equals("punchy.config.blacklist.bulk")) {
            bulkLabel = "Acoes em massa (filtro atual)";
        }
        // The bulk label is cut to the space left of the Enable button so it cannot run under it.
        graphics.method_25303(this.field_22793, this.field_22793.method_27523(bulkLabel, Math.max(0, enableLeft - blacklistListLeft - 16)), blacklistListLeft + 8, bulkTop + 7, 0xFFFFFFFF);
        // Both bulk buttons are drawn disabled when nothing passes the filter, but their hitboxes
        // are still added; the bulk setters return early on an empty list.
        drawBlacklistActionButton(graphics, enableLeft, bulkTop + 2, enableLeft + actionEnableWidth, bulkBottom - 2, isMouseInside(mouseX, mouseY, enableLeft, bulkTop + 2, enableLeft + actionEnableWidth, bulkBottom - 2), bulkEnableOn, blacklistFilteredEntries.isEmpty(), blacklistEnableLabel(bulkEnableOn));
        blacklistEnableHitboxes.add(new BlacklistHitbox(enableLeft, bulkTop + 2, enableLeft + actionEnableWidth, bulkBottom - 2, BLACKLIST_BULK_ENABLE_KEY));
        drawBlacklistActionButton(graphics, dualLeft, bulkTop + 2, dualLeft + actionDualWidth, bulkBottom - 2, isMouseInside(mouseX, mouseY, dualLeft, bulkTop + 2, dualLeft + actionDualWidth, bulkBottom - 2), bulkDualOn, blacklistFilteredEntries.isEmpty(), blacklistDualShortLabel(bulkDualOn));
        blacklistDualHitboxes.add(new BlacklistHitbox(dualLeft, bulkTop + 2, dualLeft + actionDualWidth, bulkBottom - 2, BLACKLIST_BULK_DUAL_KEY));

        // Rows are drawn between method_44379 with the scrollable list bounds and method_44380
        // below, and the hitboxes are clipped to the same bounds by hand because drawing clip does
        // not affect clicks.
        graphics.method_44379(blacklistListLeft, blacklistScrollableListTop, blacklistListRight, blacklistListBottom);

        for (int i = 0; i < blacklistFilteredEntries.size(); i++) {
            int rowTop = blacklistScrollableListTop + i * BLACKLIST_MODAL_ROW_HEIGHT - blacklistModalScrollOffset;
            int rowBottom = rowTop + BLACKLIST_MODAL_ROW_HEIGHT;
            // Rows fully above or below the scrollable viewport are neither drawn nor given
            // hitboxes.
            if (rowBottom <= blacklistScrollableListTop || rowTop >= blacklistListBottom) {
                continue;
            }

            BlacklistCatalogEntry entry = blacklistFilteredEntries.get(i);
            boolean enabled = isBlacklistEnabled(entry.id);
            boolean dual = isBlacklistDualHanded(entry.id);

            // Alternate rows get two shades, and blacklisted rows also get a 2-pixel green bar on
            // their left edge.
            int rowFill = (i & 1) == 0 ? 0xFF292A2B : 0xFF313233;
            graphics.method_25294(blacklistListLeft + 1, rowTop, listContentRight, rowBottom, rowFill);
            if (enabled) {
                graphics.method_25294(blacklistListLeft + 1, rowTop, blacklistListLeft + 3, rowBottom, 0xFF6BC349);
            }

            // A 16-pixel icon in a 22-pixel row is placed (22 - 16) / 2 = 3 pixels down.
            int iconY = rowTop + Math.max(0, (BLACKLIST_MODAL_ROW_HEIGHT - 16) / 2);
            graphics.method_51427(entry.icon, blacklistListLeft + 5, iconY);

            int textX = blacklistListLeft + 25;
            graphics.method_25303(this.field_22793, entry.displayName, textX, rowTop + 3, 0xFFFFFFFF);
            graphics.method_25303(this.field_22793, entry.id, textX, rowTop + 12, 0xFFC6C6C6);

            drawBlacklistActionButton(graphics, enableLeft, rowTop + 2, enableLeft + actionEnableWidth, rowBottom - 2, isMouseInside(mouseX, mouseY, enableLeft, rowTop + 2, enableLeft + actionEnableWidth, rowBottom - 2), enabled, false, blacklistEnableLabel(enabled));
            // The shared clipped bounds are used for both the Enable and Dual hitboxes of the row,
            // so a partly hidden row can only be clicked on its visible part.
            int clippedButtonTop = Math.max(blacklistScrollableListTop, rowTop + 2);
            int clippedButtonBottom = Math.min(blacklistListBottom, rowBottom - 2);
            if (clippedButtonBottom > clippedButtonTop) {
                blacklistEnableHitboxes.add(new BlacklistHitbox(enableLeft, clippedButtonTop, enableLeft + actionEnableWidth, clippedButtonBottom, entry.id));
            }
            drawBlacklistActionButton(graphics, dualLeft, rowTop + 2, dualLeft + actionDualWidth, rowBottom - 2, isMouseInside(mouseX, mouseY, dualLeft, rowTop + 2, dualLeft + actionDualWidth, rowBottom - 2), dual, false, blacklistDualShortLabel(dual));
            if (clippedButtonBottom > clippedButtonTop) {
                blacklistDualHitboxes.add(new BlacklistHitbox(dualLeft, clippedButtonTop, dualLeft + actionDualWidth, clippedButtonBottom, entry.id));
            }
        }
        graphics.method_44380();

        if (blacklistModalMaxScroll > 0) {
            int barWidth = 10;
            int barX = blacklistListRight - barWidth;
            int barTop = blacklistScrollableListTop;
            int barBottom = blacklistListBottom;
            int trackHeight = Math.max(1, barBottom - barTop);
            int thumbHeight = Math.max(10, Math.round(trackHeight * (scrollableViewportHeight / (float) totalHeight)));
            int thumbMax = trackHeight - thumbHeight;
            int thumbOffset = blacklistModalMaxScroll == 0 ? 0 : Math.round(thumbMax * (blacklistModalScrollOffset / (float) blacklistModalMaxScroll));
            BedrockUiStyle.drawScrollbar(graphics, barX, barTop, barBottom, barWidth, barTop + thumbOffset, Math.min(barBottom, barTop + thumbOffset + thumbHeight), draggingBlacklistModalScrollbar);
        }

        String resetLabel = class_1074.method_4662("punchy.config.reset");
        if (resetLabel == null || resetLabel.isBlank() || resetLabel.equals("punchy.config.reset")) {
            resetLabel = "Reset";
        }
        String doneLabel = class_1074.method_4662("gui.done");
        if (doneLabel == null || doneLabel.isBlank() || doneLabel.equals("gui.done")) {
            doneLabel = "Done";
        }
        // Reset is drawn with the destructive style and Done with the positive one; their clicks
        // are handled by rectangle tests in the click handler, not by widgets.
        drawBlacklistFooterButton(graphics, blacklistResetButtonLeft, blacklistResetButtonTop, blacklistResetButtonRight, blacklistResetButtonBottom,
                isMouseInside(mouseX, mouseY, blacklistResetButtonLeft, blacklistResetButtonTop, blacklistResetButtonRight, blacklistResetButtonBottom), true, resetLabel);
        drawBlacklistFooterButton(graphics, blacklistDoneButtonLeft, blacklistDoneButtonTop, blacklistDoneButtonRight, blacklistDoneButtonBottom,
            isMouseInside(mouseX, mouseY, blacklistDoneButtonLeft, blacklistDoneButtonTop, blacklistDoneButtonRight, blacklistDoneButtonBottom), false, doneLabel);
    }

    private void drawBlacklistActionButton(class_332 graphics, int left, int top, int right, int bottom, boolean hovered, boolean activeState, boolean disabled, String label) {
        BedrockUiStyle.drawRawButton(graphics, this.field_22793, label, left, top, right, bottom, hovered, activeState, false, disabled);
    }

    private void drawBlacklistFooterButton(class_332 graphics, int left, int top, int right, int bottom, boolean hovered, boolean destructive, String label) {
        BedrockUiStyle.drawRawButton(graphics, this.field_22793, label, left, top, right, bottom, hovered, !destructive, destructive, false);
    }

    /**
     * Scrolls the blacklist tab rows by one 26-pixel row per wheel unit when the mouse is over the
     * rows and they overflow, then repositions them.
     */
    private boolean handleBlacklistScroll(double mouseX, double mouseY, double scrollDelta) {
        if (tab != Tab.BLACKLIST) {
            return false;
        }
        if (blacklistEntryButtons.isEmpty()) {
            return false;
        }
        int viewTop = blacklistListStartY;
        int viewBottom = blacklistListStartY + blacklistViewportHeight;
        if (mouseX < blacklistHelpX || mouseX > blacklistHelpX + blacklistHelpWidth
            || mouseY < viewTop || mouseY > viewBottom) {
            return false;
        }
        int totalHeight = (blacklistEntryButtons.size() * blacklistEntryHeight) - ROW_SPACING;
        int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
        if (maxScroll <= 0) {
            return false;
        }
        int deltaPixels = (int) Math.round(scrollDelta * blacklistEntryHeight);
        blacklistScrollOffset = clamp(blacklistScrollOffset - deltaPixels, 0, maxScroll);
        updateBlacklistScroll();
        return true;
    }

    /**
     * Moves each blacklist row by the offset and shows and enables a row only while any part of it
     * is inside the viewport.
     */
    private void updateBlacklistScroll() {
        int viewTop = blacklistListStartY;
        int viewBottom = blacklistListStartY + blacklistViewportHeight;
        for (int i = 0; i < blacklistEntryButtons.size(); i++) {
            int y = blacklistListStartY + (i * blacklistEntryHeight) - blacklistScrollOffset;
            class_4185 label = blacklistEntryButtons.get(i);
            class_4185 dual = blacklistDualButtons.get(i);
            class_4185 remove = blacklistRemoveButtons.get(i);
            label.method_46419(y);
            dual.method_46419(y);
            remove.method_46419(y);
            boolean visible = y + ROW_HEIGHT > viewTop && y < viewBottom;
            label.field_22764 = visible;
            dual.field_22764 = visible;
            remove.field_22764 = visible;
            label.field_22763 = visible;
            dual.field_22763 = visible;
            remove.field_22763 = visible;
        }
    }

    private boolean isMouseOverBlacklistScrollbar(double mouseX, double mouseY) {
        int totalHeight = (blacklistEntryButtons.size() * blacklistEntryHeight) - ROW_SPACING;
        int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
        if (tab != Tab.BLACKLIST || maxScroll <= 0 || blacklistViewportHeight <= 0) {
            return false;
        }
        int barWidth = BLACKLIST_SCROLLBAR_WIDTH - 2;
        int barX = blacklistHelpX + blacklistHelpWidth - barWidth;
        return isMouseInside(mouseX, mouseY, barX, blacklistListStartY, barX + barWidth, blacklistListStartY + blacklistViewportHeight);
    }

    private void updateBlacklistScrollFromMouse(double mouseY) {
        int totalHeight = (blacklistEntryButtons.size() * blacklistEntryHeight) - ROW_SPACING;
        int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
        if (maxScroll <= 0 || blacklistViewportHeight <= 0) {
            return;
        }
        int barTop = blacklistListStartY;
        int barBottom = blacklistListStartY + blacklistViewportHeight;
        int track = Math.max(1, barBottom - barTop);
        double ratio = (mouseY - barTop) / (double) track;
        blacklistScrollOffset = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
        updateBlacklistScroll();
    }

    /**
     * An entry missing from the map or stored as anything other than TRUE counts as not
     * dual-handed.
     */
    private boolean isBlacklistDualHanded(String entry) {
        if (entry == null || entry.isBlank() || data.blacklistApplyDualHanded == null) {
            return false;
        }
        return Boolean.TRUE.equals(data.blacklistApplyDualHanded.get(entry));
    }

    /**
     * Creates the map on first use and stores the flag even for entries not in itemBlacklist.
     */
    private void setBlacklistDualHanded(String entry, boolean value) {
        if (entry == null || entry.isBlank()) {
            return;
        }
        if (data.blacklistApplyDualHanded == null) {
            data.blacklistApplyDualHanded = new LinkedHashMap<>();
        }
        data.blacklistApplyDualHanded.put(entry, value);
    }

    private class_2561 blacklistDualLabel(boolean value) {
        return class_2561.method_43471("punchy.config.blacklist.dual_handed.short")
            .method_10852(class_2561.method_43470(": "))
            .method_10852(class_2561.method_43471(value ? "punchy.toggle.on" : "punchy.toggle.off"));
    }

    /**
     * Builds "Enable: On" style text, falling back to fixed English words when either key has no
     * translation.
     */
    private String blacklistEnableLabel(boolean enabled) {
        String label = class_1074.method_4662("punchy.config.blacklist.enable");
        if (label == null || label.isBlank() || label.equals("punchy.config.blacklist.enable")) {
            label = "Enable";
        }
        String state = class_1074.method_4662(enabled ? "punchy.toggle.on" : "punchy.toggle.off");
        if (state == null || state.isBlank() || state.equals(enabled ? "punchy.toggle.on" : "punchy.toggle.off")) {
            state = enabled ? "On" : "Off";
        }
        return label + ": " + state;
    }

    private String blacklistDualShortLabel(boolean enabled) {
        String label = class_2561.method_43471("punchy.config.blacklist.dual_handed.short").getString();
        if (label == null || label.isBlank() || label.equals("punchy.config.blacklist.dual_handed.short")) {
            label = "Dual";
        }
        String state = class_1074.method_4662(enabled ? "punchy.toggle.on" : "punchy.toggle.off");
        if (state == null || state.isBlank() || state.equals(enabled ? "punchy.toggle.on" : "punchy.toggle.off")) {
            state = enabled ? "On" : "Off";
        }
        return label + ": " + state;
    }

    /**
     * Scrolls the center panel by 46 pixels per wheel unit while the mouse is over it and the rows
     * overflow; the hit area starts 16 pixels right of dividerX and is one content panel wide.
     */
    private boolean handleAnimationScroll(double mouseX, double mouseY, double scrollDelta) {
        if (blacklistModalOpen || animationRowCount <= 0 || animationViewportHeight <= 0) {
            return false;
        }
        int viewTop = animationListStartY;
        int viewBottom = animationListStartY + animationViewportHeight;
        int viewLeft = dividerX + 16;
        int viewRight = viewLeft + contentPanelWidth;
        if (mouseX < viewLeft || mouseX > viewRight || mouseY < viewTop || mouseY > viewBottom) {
            return false;
        }
        int totalHeight = (animationRowCount * animationEntryHeight) - FEATURE_SPACING;
        int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
        if (maxScroll <= 0) {
            return false;
        }
        int deltaPixels = (int) Math.round(scrollDelta * animationEntryHeight);
        animationScrollOffset = clamp(animationScrollOffset - deltaPixels, 0, maxScroll);
        updateAnimationScroll();
        return true;
    }

    /**
     * The grab area matches where the center scrollbar is drawn: 8 pixels wide, 3 pixels inside
     * the center panel's right edge.
     */
    private boolean isMouseOverAnimationScrollbar(double mouseX, double mouseY) {
        int totalHeight = (animationRowCount * animationEntryHeight) - FEATURE_SPACING;
        int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
        if (maxScroll <= 0 || animationViewportHeight <= 0) {
            return false;
        }
        int barWidth = BLACKLIST_SCROLLBAR_WIDTH - 2;
        int barX = Math.max(centerPanelLeft + 2, centerPanelRight - barWidth - 3);
        return isMouseInside(mouseX, mouseY, barX, animationListStartY, barX + barWidth, animationListStartY + animationViewportHeight);
    }

    /**
     * Maps the mouse to an offset and rounds it to whole rows: with the Animation tab's maximum of
     * 598, a mouse halfway down gives 299 / 46 = 6.5, rounded to 7 rows or 322 pixels.
     */
    private void updateAnimationScrollFromMouse(double mouseY) {
        int totalHeight = (animationRowCount * animationEntryHeight) - FEATURE_SPACING;
        int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
        if (maxScroll <= 0 || animationViewportHeight <= 0) {
            return;
        }
        int barTop = animationListStartY;
        int barBottom = animationListStartY + animationViewportHeight;
        int track = Math.max(1, barBottom - barTop);
        double ratio = (mouseY - barTop) / (double) track;
        // Dragging snaps to whole option rows.
        animationScrollOffset = clamp((int) Math.round(ratio * maxScroll / FEATURE_STEP) * FEATURE_STEP, 0, maxScroll);
        updateAnimationScroll();
    }

    /**
     * Moves each registered widget by the shared offset and shows and enables it only if it lies
     * entirely inside the viewport, so partly visible rows are hidden rather than cut.
     */
    private void updateAnimationScroll() {
        int viewTop = animationListStartY;
        int viewBottom = animationListStartY + animationViewportHeight;
        for (int i = 0; i < animationWidgets.size(); i++) {
            class_339 widget = animationWidgets.get(i);
            int baseY = animationWidgetBaseY.get(i);
            int y = baseY - animationScrollOffset;
            widget.method_46419(y);
            // Heights below 20 are treated as 20; with offset 0 and a 226-pixel viewport, a
            // 42-high row at +184 ends exactly at the bottom and is shown, while the next row at
            // +230 is hidden.
            int widgetHeight = Math.max(ROW_HEIGHT, widget.method_25364());
            boolean visible = y >= viewTop && y < viewBottom && (y + widgetHeight) <= viewBottom;
            widget.field_22764 = visible;
            widget.field_22763 = visible;
        }
    }

    /**
     * Bounds value to min..max; if min exceeds max the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Greedy word wrap by character count: words are joined with single spaces until the next word
     * would pass maxChars, and a word longer than maxChars gets a line of its own.
     */
    private static List<class_5481> splitHelpText(String text, int maxChars) {
        List<class_5481> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            if (line.length() == 0) {
                line.append(word);
            } else if (line.length() + 1 + word.length() > maxChars) {
                lines.add(class_5481.method_30747(line.toString(), class_2583.field_24360));
                line.setLength(0);
                line.append(word);
            } else {
                line.append(' ').append(word);
            }
        }
        if (line.length() > 0) {
            lines.add(class_5481.method_30747(line.toString(), class_2583.field_24360));
        }
        return lines;
    }

    private void setEnableSweat(Boolean value) {
        this.data.enableSweat = value;
    }

    private boolean isEnableSweat() {
        return this.data.enableSweat;
    }

    /**
     * Base for the settings sliders: subclasses convert field_22753 between the 0..1 track
     * position and their own range and supply label and value text, and drawStyled paints them
     * through BedrockUiStyle instead of the superclass look.
     */
    private abstract static class StyledConfigSlider extends class_357 {
        protected StyledConfigSlider(int x, int y, int width, int height, class_2561 message, double value) {
            super(x, y, width, height, message, value);
        }

        protected abstract String sliderLabel();

        protected abstract String sliderValueText();

        protected String sliderReservedValueText() {
            return sliderValueText();
        }

        /**
         * Draws nothing while hidden or before the client font exists; the slider is highlighted
         * when focused or under the mouse, and its active flag is passed through for the disabled
         * look.
         */
        protected void drawStyled(class_332 graphics, int mouseX, int mouseY) {
            class_310 mc = class_310.method_1551();
            if (!this.field_22764 || mc == null || mc.field_1772 == null) {
                return;
            }

            boolean highlighted = this.method_25370() || mouseX >= this.method_46426() && mouseX < this.method_46426() + this.method_25368()
                && mouseY >= this.method_46427() && mouseY < this.method_46427() + this.method_25364();
            BedrockUiStyle.drawSlider(graphics, mc.field_1772, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(), sliderLabel(), sliderValueText(), this.field_22753, highlighted, this.field_22763);
        }
    }

    /**
     * Maps animation speed 0.5..7.0 onto the track; the default 5.5 sits at (5.5 - 0.5) / 6.5,
     * about 77% along.
     */
    private static final class AnimationSpeedSlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private AnimationSpeedSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, class_2561.method_43473(), toSliderValue(data.animationSpeed));
            this.data = data;
            // Called here so the message shows the starting value before the slider is first
            // moved.
            method_25346();
        }

        @Override
        protected void method_25346() {
            float speed = sliderToSpeed(this.field_22753);
            String formatted = String.format(Locale.ROOT, "%.1f", speed);
            this.method_25355(class_2561.method_43471("punchy.config.option.animation_speed")
                    .method_10852(class_2561.method_43470(": "))
                    .method_10852(class_2561.method_43470(formatted)));
        }

        @Override
        protected String sliderLabel() {
            return class_2561.method_43471("punchy.config.option.animation_speed").getString();
        }

        @Override
        protected String sliderValueText() {
            return String.format(Locale.ROOT, "%.1f", sliderToSpeed(this.field_22753));
        }

        /**
         * Rounds to one decimal (4.27 becomes 4.3), stores it in data and pushes it to
         * PunchyAnimationManager at once.
         */
        @Override
        protected void method_25344() {
            float speed = sliderToSpeed(this.field_22753);
            speed = Math.round(speed * 10.0f) / 10.0f;
            this.data.animationSpeed = speed;
            PunchyAnimationManager.setAnimationSpeed(speed);
        }

        private void setSpeed(float speed) {
            this.field_22753 = toSliderValue(speed);
            method_25346();
        }

        /**
         * Speeds outside the range give a position outside 0..1; sliderToSpeed bounds the position
         * before converting back.
         */
        private static double toSliderValue(float speed) {
            float min = 0.5F;
            float max = 7.0F;
            return (speed - min) / (max - min);
        }

        private static float sliderToSpeed(double sliderValue) {
            float min = 0.5F;
            float max = 7.0F;
            float clamped = (float) Math.min(1.0, Math.max(0.0, sliderValue));
            return min + (max - min) * clamped;
        }
    }

    /**
     * Maps intensity -1..1 onto the track, shown as a whole percentage: -1 is -100%, 0 is the
     * midpoint and 1 is 100%.
     */
    private static final class SprintArmSwingIntensitySlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private SprintArmSwingIntensitySlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, class_2561.method_43473(), toSliderValue(data.sprintArmSwingIntensity));
            this.data = data;
            method_25346();
        }

        @Override
        protected void method_25346() {
            float intensity = sliderToIntensity(this.field_22753);
            int percent = Math.round(intensity * 100.0f);
            this.method_25355(class_2561.method_43471("punchy.config.option.sprint_arm_swing_intensity")
                    .method_10852(class_2561.method_43470(": "))
                    .method_10852(class_2561.method_43470(percent + "%")));
        }

        @Override
        protected String sliderLabel() {
            return class_2561.method_43471("punchy.config.option.sprint_arm_swing_intensity").getString();
        }

        @Override
        protected String sliderValueText() {
            int percent = Math.round(sliderToIntensity(this.field_22753) * 100.0f);
            return percent + "%";
        }

        @Override
        protected void method_25344() {
            // Rounds to two decimals before storing and then refreshes the message to the stored
            // value.
            float intensity = sliderToIntensity(this.field_22753);
            intensity = Math.round(intensity * 100.0f) / 100.0f;
            this.data.sprintArmSwingIntensity = intensity;
            method_25346();
        }

        private void setIntensity(float intensity) {
            this.field_22753 = toSliderValue(intensity);
            method_25346();
        }

        private static double toSliderValue(float intensity) {
            float min = -1.0F;
            float max = 1.0F;
            return (intensity - min) / (max - min);
        }

        private static float sliderToIntensity(double sliderValue) {
            float min = -1.0F;
            float max = 1.0F;
            float clamped = (float) Math.min(1.0, Math.max(0.0, sliderValue));
            return min + (max - min) * clamped;
        }
    }

    /**
     * Maps pitch 0..90 degrees onto the track and stores whole degrees.
     */
    private static final class FirstPersonHidePitchSlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private FirstPersonHidePitchSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, class_2561.method_43473(), toSliderValue(data.firstPersonModelHidePitch));
            this.data = data;
            method_25346();
        }

        @Override
        protected void method_25346() {
            float pitch = sliderToPitch(this.field_22753);
            String formatted = valueText(pitch);
            this.method_25355(class_2561.method_43471("punchy.config.option.firstperson_hide_pitch")
                .method_10852(class_2561.method_43470(": "))
                .method_10852(class_2561.method_43470(formatted)));
        }

        @Override
        protected String sliderLabel() {
            return class_2561.method_43471("punchy.config.option.firstperson_hide_pitch").getString();
        }

        @Override
        protected String sliderValueText() {
            return valueText(sliderToPitch(this.field_22753));
        }

        @Override
        protected String sliderReservedValueText() {
            return "never";
        }

        @Override
        protected void method_25344() {
            float pitch = sliderToPitch(this.field_22753);
            // The pitch is rounded to the nearest degree, so 59.6 is stored as 60.
            pitch = Math.round(pitch);
            this.data.firstPersonModelHidePitch = pitch;
        }

        // Pitches above 85 degrees mean the model is never hidden.
        private static String valueText(float pitch) {
            if (pitch > 85.0f) {
                return "never";
            }
            return String.format(Locale.ROOT, "%.0f", pitch);
        }

        private void setPitch(float pitch) {
            this.field_22753 = toSliderValue(pitch);
            method_25346();
        }

        private static double toSliderValue(float pitch) {
            float min = 0.0F;
            float max = 90.0F;
            return (pitch - min) / (max - min);
        }

        private static float sliderToPitch(double sliderValue) {
            float min = 0.0F;
            float max = 90.0F;
            float clamped = (float) Math.min(1.0, Math.max(0.0, sliderValue));
            return min + (max - min) * clamped;
        }
    }

    /**
     * Maps speed -1..1 onto the track; the stored value is not rounded, unlike the other sliders,
     * and the percentage shown is rounded.
     */
    private static final class SprintArmSwingSpeedSlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private SprintArmSwingSpeedSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, class_2561.method_43473(), toSliderValue(data.sprintArmSwingSpeed));
            this.data = data;
            method_25346();
        }

        @Override
        protected void method_25346() {
            float speed = sliderToSpeed(this.field_22753);
            int percent = Math.round(speed * 100.0f);
            class_2561 label = class_2561.method_43471("punchy.config.option.sprint_arm_swing_speed");
            class_2561 valueLabel = class_2561.method_43470(percent + "%");
            this.method_25355(label.method_27661().method_27693(": ").method_10852(valueLabel));
        }

        @Override
        protected String sliderLabel() {
            return class_2561.method_43471("punchy.config.option.sprint_arm_swing_speed").getString();
        }

        @Override
        protected String sliderValueText() {
            int percent = Math.round(sliderToSpeed(this.field_22753) * 100.0f);
            return percent + "%";
        }

        @Override
        protected void method_25344() {
            float speed = sliderToSpeed(this.field_22753);
            this.data.sprintArmSwingSpeed = speed;
        }

        private void setSpeed(float speed) {
            this.field_22753 = toSliderValue(speed);
            method_25346();
        }

        // Maps the -1..1 speed range onto the 0..1 slider range.
        private static double toSliderValue(float speed) {
            return class_3532.method_15350((speed - -1.0F) / 2.0F, 0.0D, 1.0D);
        }

        /**
         * No bounds are applied here, so a track position of 0.75 gives -1 + 1.5 = 0.5.
         */
        private static float sliderToSpeed(double sliderValue) {
            float value = (float) sliderValue;
            return -1.0F + value * 2.0F;
        }
    }

    /**
     * One selectable row of the modal: id is the lowercase registry or virtual id matched against
     * itemBlacklist, searchName is the lowercase text the search matches, and icon is the stack
     * drawn at the row's left.
     */
    private static final class BlacklistCatalogEntry {
        private final String id;
        private final String namespace;
        private final String displayName;
        private final String searchName;
        private final class_1799 icon;

        private BlacklistCatalogEntry(String id, String namespace, String displayName, String searchName, class_1799 icon) {
            this.id = id;
            this.namespace = namespace;
            this.displayName = displayName;
            this.searchName = searchName;
            this.icon = icon;
        }
    }

    /**
     * One namespace chip: the namespace it filters by and the name shown on it.
     */
    private static final class BlacklistModFilter {
        private final String namespace;
        private final String displayName;

        private BlacklistModFilter(String namespace, String displayName) {
            this.namespace = namespace;
            this.displayName = displayName;
        }
    }

    /**
     * Clickable rectangle recorded during a draw; key is a namespace for chips, an item id for row
     * buttons, or one of the two bulk sentinel keys.
     */
    private static final class BlacklistHitbox {
        private final int left;
        private final int top;
        private final int right;
        private final int bottom;
        private final String key;

        private BlacklistHitbox(int left, int top, int right, int bottom, String key) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.key = key;
        }
    }
}
