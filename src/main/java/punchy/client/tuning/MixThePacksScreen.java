/*
 * Lets the player pick, for each mix-pack slot id listed by PunchyAnimationManager, which pack
 * option drives it, and keep named profiles of those picks through MixProfileManager. method_25426
 * computes either a wide layout, with the list on the left and the profile panel on the right, or
 * a compact one below 640 pixels of container width that pages between the two, then recreates
 * every widget and row. Selector clicks only change the staged maps and mark unsaved changes. The
 * Save button commits the staged maps to PunchyConfig and saves a profile, while load, delete and
 * the reset button reseed the staged maps from a config snapshot taken after their manager calls.
 * Closing with unsaved changes asks for confirmation, and deleting opens an in-screen modal that
 * captures all input until it is dismissed.
 */
package punchy.client.tuning;

import java.awt.Desktop;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_156;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

import org.lwjgl.glfw.GLFW;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.gui.BedrockUiStyle;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public final class MixThePacksScreen extends class_437 {
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_SPACING = 4;
    /**
     * Vertical distance between the tops of consecutive rows: 20 + 4 = 24. Row base positions,
     * wheel steps and scrollbar snapping all move in multiples of it.
     */
    private static final int ROW_STEP = ROW_HEIGHT + ROW_SPACING;
    private static final int SCROLLBAR_WIDTH = 8;
    private static final int SCROLLBAR_GAP = 6;
    /**
     * Width kept free at the right of the list: the 8-pixel bar plus a 6-pixel gap, 14 in total.
     * Row widths subtract this and one more gap, so selectors end 6 pixels left of the bar.
     */
    private static final int SCROLLBAR_RESERVE = SCROLLBAR_WIDTH + SCROLLBAR_GAP;
    private static final int EXPANDED_CHILD_INSET = 10;
    /**
     * Upper bound on the profile list rows. initProfilesPanel uses fewer when the height is short,
     * but never fewer than 1.
     */
    private static final int MAX_PROFILE_ROWS = 6;
    private static final int PROFILE_ROW_HEIGHT = 14;
    private static final int PANEL_GAP = 12;

    private final class_437 parent;
    private final Set<String> expandedSlots = new HashSet<>();
    /**
     * Rows in display order. rowBaseY holds each row's unscrolled top at the same index, and
     * rowWidgets holds both buttons of every row so rebuildRows can unregister them.
     */
    private final List<RowEntry> rows = new ArrayList<>();
    private final List<Integer> rowBaseY = new ArrayList<>();
    private final List<class_339> rowWidgets = new ArrayList<>();

    private final List<class_4185> profileRowButtons = new ArrayList<>();
    /**
     * Profile names from MixProfileManager.listProfiles. Both selectedProfile and
     * profileListScroll are indices into this list.
     */
    private List<String> profiles = List.of();

    private class_4185 doneButton;
    private class_4185 resetOrderButton;
    private class_342 filterBox;

    private class_342 profileNameBox;
    private class_4185 saveProfileButton;
    private class_4185 loadProfileButton;
    private class_4185 deleteProfileButton;
    private class_4185 openProfilesButton;

    /**
     * Index into profiles, or -1 for no selection. selectedProfileName returns null for any
     * out-of-range value.
     */
    private int selectedProfile = -1;
    /**
     * Index of the profile shown in the first list row, kept between 0 and profiles.size() -
     * profileVisibleRows.
     */
    private int profileListScroll = 0;
    private String statusMessage = "";

    /**
     * Pixels the main list is scrolled, kept within 0..maxScroll. Each row is drawn at its base y
     * minus this value.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private boolean draggingMainScrollbar = false;

    private int listLeft = 0;
    private int listRight = 0;
    private int listTop = 0;
    private int listBottom = 0;
    private int containerLeft = 0;
    private int containerTop = 0;
    private int containerRight = 0;
    private int containerBottom = 0;
    private int selectorWidth = 0;
    private int rowWidth = 0;

    private int profilePanelX = 0;
    private int profilePanelW = 0;
    private int listTitleX = 0;
    private int listTitleY = 0;
    private int profilePanelTop = 0;
    private int profilesTitleX = 0;
    private int profilesTitleY = 0;
    private int profileListX = 0;
    private int profileListY = 0;
    private int profileListW = 0;
    private int profileListH = 0;
    /**
     * Number of profile row buttons created. It is also the page size used when clamping profile
     * list scrolling.
     */
    private int profileVisibleRows = MAX_PROFILE_ROWS;
    private int profilePanelScroll = 0;
    private int profilePanelMaxScroll = 0;
    private int footerRowY = 0;
    /**
     * Set when the container is narrower than 640 pixels. In that case the list and the profile
     * panel occupy the same area, and profilesPage chooses which of them is shown.
     */
    private boolean compactLayout = false;
    private boolean profilesPage = false;
    private class_4185 pageButton;
    private String filterText = "";
    /**
     * Set by any selector click and cleared by save, load, reset and discard-on-exit. It drives
     * the exit confirmation and decides whether method_25426 keeps the staged maps.
     */
    private boolean hasUnsavedProfileChanges = false;
    /**
     * Snapshot of PunchyConfig taken when a session starts and again after each save, load or
     * reset.
     */
    private PunchyConfig.Data mixSessionBaseline = null;
    /**
     * False until method_25426 first runs, so the first build always seeds the staged maps from
     * the current config.
     */
    private boolean initializedOnce = false;
    /**
     * Pending main choices, mapping slot id to option id. Nothing here reaches PunchyConfig until
     * the Save button writes it.
     */
    private final Map<String, String> stagedPackSelections = new LinkedHashMap<>();
    /**
     * Pending per-type overrides, keyed by the slot id, then '|', then the trimmed lower-case type
     * id.
     */
    private final Map<String, String> stagedPackTypeSelections = new LinkedHashMap<>();
    /**
     * The preview maps use the same keys as the staged maps and are read only when no staged value
     * decides. setPreviewToResourcePackOrder fills them and initializeStagedSelectionsFromCurrent
     * empties them.
     */
    private final Map<String, String> previewPackSelections = new LinkedHashMap<>();
    private final Map<String, String> previewPackTypeSelections = new LinkedHashMap<>();

    /**
     * While true, the delete modal is open, and the mouse, drag, wheel and key handlers swallow
     * input.
     */
    private boolean deleteProfileConfirmOpen = false;
    private String pendingDeleteProfileName = null;
    /**
     * Modal and button rectangles produced by recalcDeleteConfirmLayout. The same numbers drive
     * both drawing and the click hit tests, so they must always be recomputed together.
     */
    private int deleteModalLeft = 0;
    private int deleteModalTop = 0;
    private int deleteModalRight = 0;
    private int deleteModalBottom = 0;
    private int deleteConfirmButtonLeft = 0;
    private int deleteConfirmButtonTop = 0;
    private int deleteConfirmButtonRight = 0;
    private int deleteConfirmButtonBottom = 0;
    private int deleteCancelButtonLeft = 0;
    private int deleteCancelButtonTop = 0;
    private int deleteCancelButtonRight = 0;
    private int deleteCancelButtonBottom = 0;

    /**
     * parent is the screen that method_25419 switches back to.
     */
    public MixThePacksScreen(class_437 parent) {
        super(class_2561.method_43471("punchy.mixpacks.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The typed profile name is read before method_37067 runs, because the profile box is
        // recreated below and refreshProfiles overwrites its text. The draft is put back near the
        // end.
        String profileDraft = this.profileNameBox == null ? "" : this.profileNameBox.method_1882();
        this.method_37067();
        this.rows.clear();
        this.rowBaseY.clear();
        this.rowWidgets.clear();
        this.profileRowButtons.clear();
        // The layout is rebuilt from scratch, so the main list always starts at the top here.
        this.scrollOffset = 0;
        // Staged edits survive a rebuild, such as a page toggle or a return from the
        // unsaved-changes dialog, only after the first build and only while unsaved changes exist.
        // Otherwise all staged maps are reloaded from the committed config.
        boolean preserveStagedChanges = this.initializedOnce && this.hasUnsavedProfileChanges;
        if (!preserveStagedChanges) {
            this.mixSessionBaseline = PunchyConfig.snapshot();
            this.hasUnsavedProfileChanges = false;
            this.initializeStagedSelectionsFromCurrent();
        }
        this.initializedOnce = true;

        int contentPadding = 10;
        // Worked example for a 800 by 400 area: the container is 720 by 310, the local top is (400
        // - 310) / 2 = 45, left is 40, right 760, bottom 355 and the footer row 323. The field
        // containerTop is stored 34 lower (79), and the window frame is drawn from containerTop -
        // 34.
        int containerWidth = Math.min(720, this.field_22789 - 12);
        int containerHeight = Math.min(310, this.field_22790 - 12);
        int containerTop = (this.field_22790 - containerHeight) / 2;
        this.containerLeft = (this.field_22789 - containerWidth) / 2;
        this.containerTop = containerTop + 34;
        this.containerRight = this.containerLeft + containerWidth;
        this.containerBottom = containerTop + containerHeight;
        this.footerRowY = this.containerBottom - 32;
        // A width of 720 gives the wide layout. Any container under 640, which means an area
        // narrower than 652, switches to compact paging.
        this.compactLayout = containerWidth < 640;

        int baseContentTop = containerTop + 40;
        // The compact layout pushes content down 24 pixels to leave room for pageButton, which
        // sits at the local top + 40.
        int contentTop = baseContentTop + (this.compactLayout ? 24 : 0);

        // Wide example: the panel is 200 wide at 760 - 10 - 200 = 550. Compact: the panel spans
        // the container minus 10 on each side and overlaps the list area.
        this.profilePanelW = this.compactLayout ? containerWidth - 20 : 200;
        this.profilePanelX = this.compactLayout
                ? (this.containerLeft + 10)
                : (this.containerRight - contentPadding - this.profilePanelW);
        this.profilePanelTop = contentTop;

        this.listLeft = this.containerLeft + contentPadding;
        // Wide example: the list spans 50..538, leaving PANEL_GAP 12 before the panel. Its bottom
        // starts at 323 - 8 = 315, and recalcScroll later snaps it.
        this.listRight = this.compactLayout
                ? (this.containerRight - contentPadding)
                : (this.profilePanelX - PANEL_GAP);
        this.listTop = contentTop;
        this.listBottom = this.footerRowY - 8;

        // Example: 538 - 50 - 14 - 6 = 468 usable pixels, a selector of min(150, 234) = 150 and a
        // name column of 318. The selector x is listLeft + rowWidth + 6, so its right edge is
        // listRight - 14.
        int usableTabWidth = this.listRight - this.listLeft - SCROLLBAR_RESERVE - SCROLLBAR_GAP;
        this.selectorWidth = Math.min(150, usableTabWidth / 2);
        this.rowWidth = usableTabWidth - this.selectorWidth;
        this.listTitleX = this.listLeft;
        this.listTitleY = this.listTop - 14;

        // pageButton flips profilesPage, calls method_25395(null) and reruns method_25426, so
        // every widget is recreated for the other page. Staged edits follow the preserve rule
        // above.
        this.pageButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43471(this.profilesPage ? "punchy.tuning.ui.editor_tab" : "punchy.tuning.ui.profiles"),
                button -> {
                    this.profilesPage = !this.profilesPage;
                    this.method_25395(null);
                    this.method_25426();
                }
        ).method_46433(this.listLeft, containerTop + 40).method_46437(containerWidth - 20, 20).method_46431());

        // The filter box width equals name column + gap + selector, so it lines up with the rows
        // below it.
        this.filterBox = this.method_37063(new class_342(
                this.field_22793,
                this.listLeft,
                this.listTop,
                this.rowWidth + SCROLLBAR_GAP + this.selectorWidth,
                20,
                class_2561.method_43471("punchy.mixpacks.search")
        ));
        this.filterBox.method_1880(80);
        // Restoring filterText keeps the search across rebuilds. The listener below then keeps
        // filterText and the rows in step with every edit.
        this.filterBox.method_1852(this.filterText == null ? "" : this.filterText);
        this.filterBox.method_47404(class_2561.method_43471("punchy.mixpacks.search"));
        this.filterBox.method_1863(value -> {
            this.filterText = value == null ? "" : value;
            this.rebuildRows();
        });

        // Rows start one box height plus 6 below the filter box; in the example, 85 + 26 = 111.
        this.listTop += ROW_HEIGHT + 6;

        // resetOrderButton and doneButton are created at 0,0 and placed after initProfilesPanel,
        // because their positions depend on the compact or wide layout.
        this.resetOrderButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43471("punchy.mixpacks.reset_resourcepack_order"),
                button -> this.applyResetToResourcePackOrderAndUnloadProfile()
        ).method_46433(0, 0).method_46437(220, 20).method_46431());

        this.doneButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43471("gui.done"),
                button -> this.method_25419()
        ).method_46433(0, 0).method_46437(this.profilePanelW, 20).method_46431());

        this.initProfilesPanel();
        // Compact: reset and done split the panel width on the footer row, for example (700 - 4) /
        // 2 = 348 each with a 4-pixel gap. Wide: reset spans the list and done spans the panel.
        if (this.compactLayout) {
            int halfWidth = (this.profilePanelW - 4) / 2;
            this.resetOrderButton.method_46421(this.profilePanelX);
            this.resetOrderButton.method_46419(this.footerRowY);
            this.resetOrderButton.method_25358(halfWidth);
            this.doneButton.method_46421(this.profilePanelX + halfWidth + 4);
            this.doneButton.method_46419(this.footerRowY);
            this.doneButton.method_25358(this.profilePanelW - halfWidth - 4);
        } else {
            this.resetOrderButton.method_46421(this.listLeft);
            this.resetOrderButton.method_46419(this.footerRowY);
            this.resetOrderButton.method_25358(this.listRight - this.listLeft);
            this.doneButton.method_46421(this.profilePanelX);
            this.doneButton.method_46419(this.footerRowY);
            this.doneButton.method_25358(this.profilePanelW);
        }
        // refreshProfiles sets the name box from the selection, so the saved draft is restored
        // after it. applyPageVisibility runs last so the profile widgets, which are created shown,
        // match the current page.
        this.recalcProfilePanelScroll();
        this.refreshProfiles(true);
        this.rebuildRows();
        this.recalcDeleteConfirmLayout();
        this.profileNameBox.method_1852(profileDraft);
        this.applyPageVisibility();
    }

    /**
     * Profile widgets show in the wide layout or on the compact profiles page. pageButton shows
     * only in the compact layout, and the filter box hides only on the compact profiles page.
     * field_22764 and field_22763 are set together here; row and profile-row buttons then apply
     * the same page rule.
     */
    private void applyPageVisibility() {
        boolean showProfiles = !this.compactLayout || this.profilesPage;
        for (class_339 widget : List.of(this.profileNameBox, this.saveProfileButton, this.loadProfileButton, this.deleteProfileButton, this.openProfilesButton)) {
            widget.field_22764 = showProfiles;
            widget.field_22763 = showProfiles;
        }
        this.pageButton.field_22764 = this.pageButton.field_22763 = this.compactLayout;
        this.filterBox.field_22764 = this.filterBox.field_22763 = !this.compactLayout || !this.profilesPage;
        this.updateProfileRowButtons();
        this.updateRowVisibility();
    }

    private void initProfilesPanel() {
        this.profilesTitleX = this.profilePanelX;
        this.profilesTitleY = this.profilePanelTop;
        this.profileListX = this.profilePanelX;
        this.profileListY = this.profilePanelTop;
        this.profileListW = this.profilePanelW;

        // The panel is laid out from the bottom up: the open-folder button sits 24 above the
        // footer, and list rows fill what is left after 72 pixels reserved for the name box and
        // button rows. Example: (295 - 85 - 72) / 14 = 9, clamped to 6, so the list is 84 tall and
        // the name box sits at 85 + 84 + 6 = 175.
        int openProfilesY = this.footerRowY - 24;
        int profileBottomLimit = openProfilesY - 4;
        int fixedHeight = 72;
        int maxRowsFit = (profileBottomLimit - this.profilePanelTop - fixedHeight) / PROFILE_ROW_HEIGHT;
        this.profileVisibleRows = class_3532.method_15340(maxRowsFit, 1, MAX_PROFILE_ROWS);
        this.profileListH = this.profileVisibleRows * PROFILE_ROW_HEIGHT;

        this.profileNameBox = this.method_37063(new class_342(
                this.field_22793,
                this.profilePanelX,
                this.profileListY + this.profileListH + 6,
                this.profilePanelW,
                20,
                class_2561.method_43471("punchy.tuning.ui.profile_name")
        ));
        this.profileNameBox.method_1880(64);

        // Botoes Save/Load na MESMA linha
        int halfWidth = (this.profilePanelW - 4) / 2;

        // Botao Save
        this.saveProfileButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43471("punchy.tuning.ui.save_profile"),
                button -> {
                    // A blank name falls back to mix_profile and is written back into the box, so
                    // the status line and the list agree with what was saved.
                    String name = this.profileNameBox.method_1882();
                    if (name == null || name.isBlank()) {
                        name = "mix_profile";
                        this.profileNameBox.method_1852(name);
                    }

                    // The staged choices are committed into PunchyConfig first, and saveCurrentAs
                    // runs after. On failure, the previous selections are written back, so a
                    // failed save leaves the config as it was. mixSpecificForceOverride is passed
                    // through from the previous snapshot in both calls.
                    PunchyConfig.Data previous = PunchyConfig.snapshot();
                    PunchyConfig.replaceAnimationPackSelections(this.stagedPackSelections, this.stagedPackTypeSelections,
                            previous.mixSpecificForceOverride);

                    boolean ok = MixProfileManager.saveCurrentAs(name);
                    if (!ok) {
                        PunchyConfig.replaceAnimationPackSelections(
                                previous.animationPackSelections,
                                previous.animationPackTypeSelections,
                                previous.mixSpecificForceOverride
                        );
                    } else if (this.field_22787 != null) {
                        // reloadActiveProfileFast runs only after a successful save and only when
                        // field_22787 is present.
                        PunchyTuningConfig.reloadActiveProfileFast(this.field_22787.method_1478());
                    }
                    this.statusMessage = ok
                            ? class_2561.method_43469("punchy.tuning.ui.status.profile_saved", name).getString()
                            : class_2561.method_43471("punchy.tuning.ui.status.profile_save_failed").getString();
                    // On success, the committed config becomes the new baseline and the staged
                    // maps are reseeded from it, so the screen no longer reports unsaved changes.
                    if (ok) {
                        this.hasUnsavedProfileChanges = false;
                        this.mixSessionBaseline = PunchyConfig.snapshot();
                        this.initializeStagedSelectionsFromCurrent();
                    }
                    // refreshProfiles(true) reselects the active profile by name, then the rows
                    // are rebuilt from the reseeded maps.
                    this.refreshProfiles(true);
                    this.rebuildRows();
                }
        ).method_46433(this.profilePanelX, this.profileNameBox.method_46427() + 24).method_46437(halfWidth, 20).method_46431());

        // Botao Load (mesma linha)
        this.loadProfileButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43471("punchy.tuning.ui.load_profile"),
                button -> {
                    // Load needs a list selection. With none, ok is false and the failure status
                    // is shown. refreshProfiles(false) keeps the current selection when it is
                    // still in range.
                    String name = this.selectedProfileName();
                    boolean ok = name != null && MixProfileManager.loadProfile(name);
                    this.statusMessage = ok
                            ? class_2561.method_43469("punchy.tuning.ui.status.profile_loaded", name).getString()
                            : class_2561.method_43471("punchy.tuning.ui.status.profile_load_failed").getString();
                    if (ok) {
                        this.hasUnsavedProfileChanges = false;
                        this.mixSessionBaseline = PunchyConfig.snapshot();
                        this.initializeStagedSelectionsFromCurrent();
                    }
                    this.refreshProfiles(false);
                    this.rebuildRows();
                }
        ).method_46433(this.profilePanelX + halfWidth + 4, this.profileNameBox.method_46427() + 24).method_46437(this.profilePanelW - halfWidth - 4, 20).method_46431());

        // Delete only opens the in-screen confirmation; nothing is removed until
        // confirmDeleteProfile runs.
        this.deleteProfileButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43471("punchy.tuning.ui.delete_profile"),
                button -> this.openDeleteProfileConfirm()
        ).method_46433(this.profilePanelX, this.profileNameBox.method_46427() + 46).method_46437(this.profilePanelW, 20).method_46431());

        this.openProfilesButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43471("punchy.tuning.ui.open_profiles_folder"),
                button -> {
                    boolean ok = this.openProfilesFolder();
                    this.statusMessage = ok
                            ? class_2561.method_43471("punchy.tuning.ui.status.profiles_folder_opened").getString()
                            : class_2561.method_43471("punchy.tuning.ui.status.profiles_folder_open_failed").getString();
                }
        ).method_46433(this.profilePanelX, openProfilesY).method_46437(this.profilePanelW, 20).method_46431());

        // One button is created per visible list row. Each captures its row index, and
        // selectProfileAtVisibleRow adds profileListScroll at click time, so the same button maps
        // to different profiles as the list scrolls. A height of 13 leaves a 1-pixel gap between
        // rows.
        for (int i = 0; i < this.profileVisibleRows; i++) {
            final int row = i;
            class_4185 rowButton = this.method_37063(class_4185.method_46430(
                    class_2561.method_43473(),
                    button -> this.selectProfileAtVisibleRow(row)
            ).method_46433(this.profileListX, this.profileListY + (i * PROFILE_ROW_HEIGHT)).method_46437(this.profileListW, PROFILE_ROW_HEIGHT - 1).method_46431());
            this.profileRowButtons.add(rowButton);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Left empty; method_25394 paints its own backdrop with BedrockUiStyle.drawBackdrop.
     */
    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_52752(class_332 graphics) {
    }

    /**
     * Draws in layers: backdrop, window, sections, list well, type-group boxes, the base pass,
     * status text, styled buttons, row icons, scrollbar, tooltips, and the delete modal last.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        BedrockUiStyle.drawBackdrop(graphics, this.field_22789, this.field_22790);
        BedrockUiStyle.drawWindow(
                graphics,
                this.field_22793,
                this.field_22785.getString(),
                this.containerLeft,
                Math.max(2, this.containerTop - 34),
                this.containerRight,
                this.containerBottom
        );

        // Both sections start 4 pixels above the filter box. The list section ends 6 below the
        // reset button and the profile section 6 below the done button. In the compact layout only
        // the list section box is drawn.
        int sectionTop = (this.filterBox != null ? this.filterBox.method_46427() : this.listTop) - 4;
        int mixSectionLeft = this.listLeft - 4;
        int mixSectionRight = this.listRight + 4;
        int mixSectionTop = sectionTop;
        int mixSectionBottom = this.resetOrderButton.method_46427() + this.resetOrderButton.method_25364() + 6;
        BedrockUiStyle.drawSection(graphics, mixSectionLeft, mixSectionTop, mixSectionRight, mixSectionBottom, false);

        int profileSectionLeft = this.profilePanelX - 4;
        int profileSectionRight = this.profilePanelX + this.profilePanelW + 4;
        int profileSectionTop = sectionTop;
        int profileSectionBottom = this.doneButton.method_46427() + this.doneButton.method_25364() + 6;
        if (!this.compactLayout) {
            BedrockUiStyle.drawSection(graphics, profileSectionLeft, profileSectionTop, profileSectionRight, profileSectionBottom, false);
        }

        if (!this.compactLayout || this.profilesPage) {
            BedrockUiStyle.drawListWell(graphics, this.profileListX, this.profileListY, this.profileListX + this.profileListW, this.profileListY + this.profileListH);
        }
        drawExpandedTypeGroups(graphics);
        List<class_4185> styledButtons = new ArrayList<>();
        List<class_2561> originalMessages = new ArrayList<>();
        // Every button with field_22764 set has its message blanked and field_22764 cleared before
        // the super call, and both are restored right after it. drawStyledButtons then paints
        // these buttons with BedrockUiStyle. Children that are not buttons, such as the two text
        // boxes, keep their flags during the super call.
        for (class_364 child : this.method_25396()) {
            if (!(child instanceof class_4185)) {
                continue;
            }
            class_4185 button = (class_4185) child;
            if (button.field_22764) {
                styledButtons.add(button);
                originalMessages.add(button.method_25369());
                button.method_25355(class_2561.method_43473());
                button.field_22764 = false;
            }
        }
        super.method_25394(graphics, mouseX, mouseY, delta);
        for (int i = 0; i < styledButtons.size(); i++) {
            styledButtons.get(i).method_25355(originalMessages.get(i));
            styledButtons.get(i).field_22764 = true;
        }

        // Status text is cropped to the container width minus 20 and drawn 10 pixels above the
        // container bottom.
        graphics.method_25303(
                this.field_22793,
                this.field_22793.method_27523(this.statusMessage == null ? "" : this.statusMessage, this.containerRight - this.containerLeft - 20),
                this.containerLeft + 10,
                this.containerBottom - 10,
                0xFF6BC349
        );
        drawStyledButtons(graphics, mouseX, mouseY);
        this.drawRowIcons(graphics);
        this.drawScrollbar(graphics);
        // Tooltips are skipped while the modal is open.
        if (!this.deleteProfileConfirmOpen) {
            BedrockUiStyle.drawTooltips(graphics, this.field_22793, this.method_25396(), mouseX, mouseY);
        }
        this.drawDeleteProfileConfirmOverlay(graphics, mouseX, mouseY);
    }

    /**
     * Row buttons, profile row buttons and the fixed buttons are styled here, and only the delete
     * button is drawn destructive. Hidden buttons are skipped inside drawBlacklistButtonStyle.
     */
    private void drawStyledButtons(class_332 graphics, int mouseX, int mouseY) {
        for (class_339 widget : this.rowWidgets) {
            if (!(widget instanceof class_4185)) {
                continue;
            }
            drawBlacklistButtonStyle(graphics, (class_4185) widget, mouseX, mouseY, false);
        }
        for (class_4185 profileButton : this.profileRowButtons) {
            drawBlacklistButtonStyle(graphics, profileButton, mouseX, mouseY, false);
        }

        drawBlacklistButtonStyle(graphics, this.pageButton, mouseX, mouseY, false);
        drawBlacklistButtonStyle(graphics, this.resetOrderButton, mouseX, mouseY, false);
        drawBlacklistButtonStyle(graphics, this.doneButton, mouseX, mouseY, false);
        drawBlacklistButtonStyle(graphics, this.saveProfileButton, mouseX, mouseY, false);
        drawBlacklistButtonStyle(graphics, this.loadProfileButton, mouseX, mouseY, false);
        drawBlacklistButtonStyle(graphics, this.deleteProfileButton, mouseX, mouseY, true);
        drawBlacklistButtonStyle(graphics, this.openProfilesButton, mouseX, mouseY, false);
    }

    private void drawBlacklistButtonStyle(class_332 graphics, class_4185 button, int mouseX, int mouseY, boolean destructive) {
        if (button == null || !button.field_22764) {
            return;
        }
        // A profile row is highlighted when its index plus profileListScroll equals
        // selectedProfile. For example, row index 2 with scroll 3 marks profile 5. Done and Save
        // are drawn as primary.
        boolean selectedProfileRow = this.profileRowButtons.contains(button) && (this.profileRowButtons.indexOf(button) + this.profileListScroll) == this.selectedProfile;
        boolean primary = button == this.doneButton || button == this.saveProfileButton;
        BedrockUiStyle.drawButton(
                graphics,
                this.field_22793,
                button,
                mouseX,
                mouseY,
                selectedProfileRow,
                primary,
                destructive,
                selectedProfileRow
        );
    }

    /**
     * Fits a label to availablePixels. It is returned unchanged if it fits. When not hovered, it
     * is cropped with '...' appended if the dots fit, or simply cropped if they do not. When
     * hovered, a marquee rotates the label plus three spaces by one character every 150 ms;
     * 'Sword' becomes 'Sword   ' of length 8, and the offset is the tick modulo 8.
     */
    private String resolveScrollableButtonLabel(String fullLabel, int availablePixels, boolean hovered) {
        if (fullLabel == null || fullLabel.isEmpty()) {
            return "";
        }
        if (this.field_22793.method_1727(fullLabel) <= availablePixels) {
            return fullLabel;
        }
        if (!hovered) {
            if (availablePixels > this.field_22793.method_1727("...")) {
                String cropped = this.field_22793.method_27523(fullLabel, availablePixels - this.field_22793.method_1727("..."));
                return cropped + "...";
            }
            return this.field_22793.method_27523(fullLabel, availablePixels);
        }

        String marquee = fullLabel + "   ";
        int len = marquee.length();
        if (len <= 1) {
            return this.field_22793.method_27523(fullLabel, availablePixels);
        }
        long tick = System.currentTimeMillis() / 150L;
        int offset = (int) (tick % len);
        String rotated = marquee.substring(offset) + marquee.substring(0, offset);
        String visible = this.field_22793.method_27523(rotated, availablePixels);
        // If the rotated window would show only spaces, the start of the label is shown instead.
        if (visible.isBlank()) {
            visible = this.field_22793.method_27523(fullLabel, availablePixels);
        }
        return visible;
    }

    /**
     * Draws one shaded box behind each run of consecutive child rows sharing a slot id. The box
     * spans the name and selector columns, is clipped to the list bounds and has a 1-pixel accent
     * border. Main rows are skipped.
     */
    private void drawExpandedTypeGroups(class_332 graphics) {
        if ((this.compactLayout && this.profilesPage) || this.rows.isEmpty()) {
            return;
        }

        int guideInset = 0;
        int guideLeft = this.listLeft + guideInset;
        int guideRight = this.listLeft + this.rowWidth + SCROLLBAR_GAP + this.selectorWidth - guideInset;
        int guideColor = 0xFF292A2B;
        int guideAccent = 0xFF5D5E60;

        int i = 0;
        while (i < this.rows.size()) {
            RowEntry row = this.rows.get(i);
            if (!row.child()) {
                i++;
                continue;
            }
            String slotId = row.slotId();
            int start = i;
            int end = i;
            while (end + 1 < this.rows.size()) {
                RowEntry next = this.rows.get(end + 1);
                if (!next.child() || !slotId.equals(next.slotId())) {
                    break;
                }
                end++;
            }

            // Run bounds use base positions minus scrollOffset, padded 3 pixels above and below.
            // If clipping leaves no height, the box is not drawn.
            int startY = this.rowBaseY.get(start) - this.scrollOffset;
            int endY = this.rowBaseY.get(end) - this.scrollOffset + ROW_HEIGHT;
            int innerPadding = 0;
            int guideTopPadding = 3;
            int guideBottomPadding = 3;
            int drawLeft = guideLeft - innerPadding;
            int drawRight = guideRight + innerPadding;
            int drawTop = Math.max(this.listTop, startY - guideTopPadding);
            int drawBottom = Math.min(this.listBottom, endY + guideBottomPadding);
            if (drawBottom > drawTop) {
                graphics.method_25294(drawLeft, drawTop, drawRight, drawBottom, guideColor);
                graphics.method_25294(drawLeft, drawTop, drawRight, drawTop + 1, guideAccent);
                graphics.method_25294(drawLeft, drawBottom - 1, drawRight, drawBottom, guideAccent);
                graphics.method_25294(drawLeft, drawTop, drawLeft + 1, drawBottom, guideAccent);
                graphics.method_25294(drawRight - 1, drawTop, drawRight, drawBottom, guideAccent);
            }
            // The scan continues after the run, so each group is drawn once.
            i = end + 1;
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // While the modal is open, every click is consumed. A left click on Confirm deletes, a
        // left click on Cancel or outside the modal cancels, and anything else does nothing. The
        // layout is recomputed first, so the hit tests use current bounds.
        if (this.deleteProfileConfirmOpen) {
            this.recalcDeleteConfirmLayout();
            if (button == 0 || button == GLFW.GLFW_MOUSE_BUTTON_1) {
                if (isMouseInside(mouseX, mouseY, this.deleteConfirmButtonLeft, this.deleteConfirmButtonTop, this.deleteConfirmButtonRight, this.deleteConfirmButtonBottom)) {
                    this.confirmDeleteProfile();
                    return true;
                }
                if (isMouseInside(mouseX, mouseY, this.deleteCancelButtonLeft, this.deleteCancelButtonTop, this.deleteCancelButtonRight, this.deleteCancelButtonBottom)) {
                    this.cancelDeleteProfileConfirm();
                    return true;
                }
                if (!isMouseInside(mouseX, mouseY, this.deleteModalLeft, this.deleteModalTop, this.deleteModalRight, this.deleteModalBottom)) {
                    this.cancelDeleteProfileConfirm();
                    return true;
                }
            }
            return true;
        }
        // A left press on the 8-pixel bar starts dragging and jumps the list to that position.
        // Other presses go to the widgets through super.
        if (button == 0 && this.isMouseOverList(mouseX, mouseY) && this.isMouseOverScrollBar(mouseX, mouseY)) {
            this.draggingMainScrollbar = true;
            this.updateScrollFromMouse(mouseY);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Releasing the left button always ends a scrollbar drag, wherever the pointer is.
        if (button == 0) {
            this.draggingMainScrollbar = false;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drags are swallowed while the modal is open.
        if (this.deleteProfileConfirmOpen) {
            return true;
        }
        if (button == 0 && this.draggingMainScrollbar) {
            this.updateScrollFromMouse(mouseY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Wheel priority is the profile list, then the profile panel, then the main list. Events
        // with no vertical part go straight to super.
        if (this.deleteProfileConfirmOpen) {
            return true;
        }
        if (vertical == 0.0) {
            return super.method_25401(mouseX, mouseY, horizontal, vertical);
        }
        // The profile list moves one entry per notch, using only the sign of vertical, and is
        // clamped so the last page stays full. For example, 10 profiles and 6 rows allow scroll
        // 0..4.
        if (this.isMouseOverProfileList(mouseX, mouseY)) {
            int maxListScroll = Math.max(0, this.profiles.size() - this.profileVisibleRows);
            this.profileListScroll = class_3532.method_15340(this.profileListScroll - (int) Math.signum(vertical), 0, maxListScroll);
            this.updateProfileRowButtons();
            return true;
        }
        // The profile panel moves 16 pixels per notch and only when profilePanelMaxScroll is
        // positive.
        if (this.isMouseOverProfilePanel(mouseX, mouseY) && this.profilePanelMaxScroll > 0) {
            int step = (int) Math.round(vertical * 16.0);
            this.setProfilePanelScroll(class_3532.method_15340(this.profilePanelScroll - step, 0, this.profilePanelMaxScroll));
            return true;
        }
        // The main list moves ROW_STEP pixels per notch: vertical 1 subtracts 24 from
        // scrollOffset, the result is clamped to 0..maxScroll, and then row positions are
        // refreshed.
        if (this.isMouseOverList(mouseX, mouseY) && this.maxScroll > 0) {
            int step = (int) Math.round(vertical * ROW_STEP);
            this.scrollOffset = class_3532.method_15340(this.scrollOffset - step, 0, this.maxScroll);
            this.updateRowVisibility();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While the modal is open, Escape cancels, Enter or keypad Enter confirms, and every other
        // key is swallowed.
        if (this.deleteProfileConfirmOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                this.cancelDeleteProfileConfirm();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                this.confirmDeleteProfile();
                return true;
            }
            return true;
        }
        // Key code 299 closes through method_25419, so the unsaved-changes check still applies.
        if (keyCode == 299) {
            this.method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // An open modal is only dismissed. Without unsaved changes, the parent is shown at once;
        // otherwise a class_410 dialog asks first.
        if (this.field_22787 == null) {
            return;
        }
        if (this.deleteProfileConfirmOpen) {
            this.cancelDeleteProfileConfirm();
            return;
        }
        if (!this.hasUnsavedProfileChanges) {
            this.field_22787.method_1507(this.parent);
            return;
        }

        this.field_22787.method_1507(new class_410(confirmed -> {
            if (this.field_22787 == null) {
                return;
            }

            // Declining switches back to this screen. Because hasUnsavedProfileChanges is still
            // true, the next method_25426 keeps the staged edits.
            if (!confirmed) {
                this.field_22787.method_1507(this);
                return;
            }

            // Sair sem salvar: restaurar preview para o estado real (commitado)
            this.initializeStagedSelectionsFromCurrent();
            // Clearing the flag means a later method_25426 reseeds from the config instead of
            // keeping the discarded edits.
            this.hasUnsavedProfileChanges = false;
            this.field_22787.method_1507(this.parent);
        }, class_2561.method_43471("punchy.tuning.ui.confirm_unsaved_profile.title"),
                class_2561.method_43471("punchy.tuning.ui.confirm_unsaved_profile.message"),
                class_2561.method_43471("punchy.tuning.ui.confirm_unsaved_profile.ignore_exit"),
                class_2561.method_43471("punchy.tuning.ui.confirm_unsaved_profile.cancel")));
    }

    /**
     * Snaps listBottom so the viewport holds whole rows, then derives maxScroll. Example: a list
     * from 111 to 315 gives ((204 + 4) / 24) * 24 - 4 = 188, so listBottom becomes 299. Ten rows
     * are 10 * 24 - 4 = 236 tall, so maxScroll is 48. Once snapped, repeated calls leave
     * listBottom unchanged.
     */
    private void recalcScroll() {
        int contentHeight = this.rows.isEmpty() ? 0 : (this.rows.size() * ROW_STEP - ROW_SPACING);
        int viewport = Math.max(0, ((this.listBottom - this.listTop + ROW_SPACING) / ROW_STEP) * ROW_STEP - ROW_SPACING);
        this.listBottom = this.listTop + viewport;
        this.maxScroll = Math.max(0, contentHeight - viewport);
        // The clamp keeps a shorter list from staying scrolled past its end.
        this.scrollOffset = class_3532.method_15340(this.scrollOffset, 0, this.maxScroll);
    }

    /**
     * Old row buttons are removed with method_37066 before the lists are cleared; rowWidgets is
     * the only record of them.
     */
    private void rebuildRows() {
        if (!this.rows.isEmpty()) {
            for (class_339 widget : this.rowWidgets) {
                this.method_37066(widget);
            }
        }
        this.rows.clear();
        this.rowBaseY.clear();
        this.rowWidgets.clear();

        // A null slot list yields no rows. The copy lets the empty-hand slot be moved without
        // changing the manager's list.
        List<String> sourceSlotIds = PunchyAnimationManager.getMixPackAnimationNames();
        List<String> slotIds = sourceSlotIds == null ? new ArrayList<>() : new ArrayList<>(sourceSlotIds);

        String emptyHandSlotId = "kind:empty_hand";
        // kind:empty_hand, when present, is moved to the top. When it is absent, remove returns
        // false and nothing moves.
        if (slotIds.remove(emptyHandSlotId)) {
            slotIds.add(0, emptyHandSlotId);
        }

        for (String slotId : slotIds) {

            if (!this.matchesFilter(slotId)) {
                continue;
            }

            this.addMainRow(slotId);
        }

        // scrollOffset is not reset here, so a selector click keeps the list position, clamped to
        // the new maxScroll.
        this.recalcScroll();
        this.updateRowVisibility();
    }

    /**
     * Adds one main row at listTop + rows.size() * 24; for example, the fourth row sits at 111 +
     * 72 = 183 before scrolling. The selector shows the staged option, or the first option when
     * the staged id is not among the options.
     */
    private void addMainRow(String slotId) {
        List<PunchyAnimationManager.PackOption> options = PunchyAnimationManager.getMixPackOptions(slotId);
        String selectedId = this.stagedMainSelection(slotId);
        int index = selectedIndex(options, selectedId);
        int y = this.listTop + this.rows.size() * ROW_STEP;

        String label = PunchyAnimationManager.getMixPackEntryLabel(slotId);

        if (label == null || label.isBlank()) {
            label = slotId;
        }

        class_4185 nameButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43470(label),
                button -> {
                }
        ).method_46433(this.listLeft, y).method_46437(this.rowWidth, ROW_HEIGHT).method_46431());

        // The handler rereads the staged selection at click time and advances one option with
        // wraparound: with 3 options, index 2 goes to 0. The whole list is then rebuilt so every
        // label reflects the new choice.
        class_4185 selectorButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43470(optionLabel(options, index)),
                button -> {
                    String current = this.stagedMainSelection(slotId);
                    int currentIndex = selectedIndex(options, current);
                    int nextIndex = options.isEmpty() ? -1 : ((currentIndex + 1) % options.size());
                    if (nextIndex >= 0) {
                        PunchyAnimationManager.PackOption next = options.get(nextIndex);
                        this.stageMainSelection(slotId, next.optionId());
                        this.hasUnsavedProfileChanges = true;
                        this.rebuildRows();
                    }
                }
        ).method_46433(this.listLeft + this.rowWidth + SCROLLBAR_GAP, y).method_46437(this.selectorWidth, ROW_HEIGHT).method_46431());

        this.rows.add(new RowEntry(slotId, null, false, nameButton, selectorButton));
        this.rowBaseY.add(y);
        this.rowWidgets.add(nameButton);
        this.rowWidgets.add(selectorButton);
    }

    /**
     * A case-insensitive substring match of the trimmed query against the slot id or its label; a
     * blank filter matches every slot. Example: 'EMPTY' matches kind:empty_hand.
     */
    private boolean matchesFilter(String slotId) {
        if (this.filterText == null || this.filterText.isBlank()) {
            return true;
        }
        String q = this.filterText.toLowerCase().trim();

        String slot = slotId == null ? "" : slotId.toLowerCase();
        String label = PunchyAnimationManager.getMixPackEntryLabel(slotId);
        String l = label == null ? "" : label.toLowerCase();

        return slot.contains(q) || l.contains(q);
    }

    /**
     * Icons are drawn only on shown main rows, 5 pixels in from the left and centred for a
     * 16-pixel icon: (20 - 16) / 2 = 2.
     */
    private void drawRowIcons(class_332 graphics) {
        for (RowEntry row : this.rows) {
            if (row == null || row.child() || !row.nameButton().field_22764) {
                continue;
            }
            class_1799 stack = this.resolveDisplayStack(row.slotId());
            if (stack == null || stack.method_7960()) {
                continue;
            }
            class_4185 nameButton = row.nameButton();
            int x = nameButton.method_46426() + 5;
            int y = nameButton.method_46427() + Math.max(0, (nameButton.method_25364() - 16) / 2);
            graphics.method_51427(stack, x, y);
        }
    }

    /**
     * 'specific:' ids are parsed with method_12829 and looked up in class_7923.field_41178.
     * 'kind:' ids are matched to ToolKind after upper-casing, so kind:empty_hand selects
     * EMPTY_HAND. Any other prefix, or a kind with no matching constant, returns
     * class_1799.field_8037.
     */
    private class_1799 resolveDisplayStack(String slotId) {
        if (slotId == null || slotId.isBlank()) {
            return class_1799.field_8037;
        }
        if (slotId.startsWith("specific:")) {
            String rawId = slotId.substring("specific:".length());
            class_2960 id = class_2960.method_12829(rawId);
            if (id != null) {
                class_1792 item = (class_1792) class_7923.field_41178
                        .method_17966(id)
                        .orElse(class_1802.field_8162);
                // class_1802.field_8162 is the orElse value for a registry miss, so a missing item
                // falls through to the final return.
                if (item != class_1802.field_8162) {
                    return new class_1799(item);
                }
            }
        }
        if (slotId.startsWith("kind:")) {
            String rawKind = slotId.substring("kind:".length()).trim();
            try {
                VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.valueOf(rawKind.toUpperCase(java.util.Locale.ROOT));
                return this.representativeStack(kind);
            } catch (IllegalArgumentException ignored) {
                return class_1799.field_8037;
            }
        }
        return class_1799.field_8037;
    }

    /**
     * Maps each ToolKind to one item for the row icon. FULL_BLOCK, BLOCK and BUILDING_BLOCKS share
     * one item, and unlisted kinds use the default branch. A result equal to field_8162, as for
     * EMPTY_HAND, returns field_8037 instead of a new stack.
     */
    private class_1799 representativeStack(VanillaFirstPersonItemLayer.ToolKind kind) {
        class_1792 item;
        switch (kind) {
            case EMPTY_HAND:
                item = class_1802.field_8162;
                break;
            case SWORD:
                item = class_1802.field_8802;
                break;
            case AXE:
                item = class_1802.field_8556;
                break;
            case PICKAXE:
                item = class_1802.field_8377;
                break;
            case SHOVEL:
                item = class_1802.field_8250;
                break;
            case HOE:
                item = class_1802.field_8527;
                break;
            case SPEAR:
                item = this.resolveSpearDisplayItem();
                break;
            case TRIDENT:
                item = class_1802.field_8547;
                break;
            case FOOD:
                item = class_1802.field_8176;
                break;
            case LANTERN:
                item = class_1802.field_16539;
                break;
            case CREATURE_BUCKET:
                item = class_1802.field_28354;
                break;
            case BUCKET:
                item = class_1802.field_8705;
                break;
            case MINECART:
                item = class_1802.field_8045;
                break;
            case BOAT:
                item = class_1802.field_8533;
                break;
            case BOW:
                item = class_1802.field_8102;
                break;
            case ARROW:
                item = class_1802.field_8107;
                break;
            case CROSSBOW:
                item = class_1802.field_8399;
                break;
            case SHIELD:
                item = class_1802.field_8255;
                break;
            case FISHING_ROD:
                item = class_1802.field_8378;
                break;
            case SPYGLASS:
                item = class_1802.field_27070;
                break;
            case FLINT:
                item = class_1802.field_8884;
                break;
            case MACE:
                item = class_1802.field_49814;
                break;
            case TORCH:
                item = class_1802.field_8810;
                break;
            case CHEST:
                item = class_1802.field_8106;
                break;
            case BUTTON_PLATE:
                item = class_1802.field_8667;
                break;
            case TRAPDOOR:
                item = class_1802.field_8376;
                break;
            case CARPET:
                item = class_1802.field_8482;
                break;
            case BED:
                item = class_1802.field_8789;
                break;
            case FULL_BLOCK:
            case BLOCK:
            case BUILDING_BLOCKS:
                item = class_1802.field_20391;
                break;
            case COLORED_BLOCKS:
                item = class_1802.field_19058;
                break;
            case NATURAL_BLOCKS:
                item = class_1802.field_8270;
                break;
            case FUNCTIONAL_BLOCKS:
                item = class_1802.field_8465;
                break;
            case REDSTONE:
                item = class_1802.field_8725;
                break;
            default:
                item = class_1802.field_8407;
                break;
        }
        if (item == class_1802.field_8162) {
            return class_1799.field_8037;
        }
        return new class_1799(item);
    }

    /**
     * Tries the id minecraft:diamond_spear, then minecraft:spear, and uses field_8547, the same
     * item as TRIDENT, when neither is registered.
     */
    private class_1792 resolveSpearDisplayItem() {
        class_2960 diamondSpearId = class_2960.method_12829("minecraft:diamond_spear");
        if (diamondSpearId != null) {
            class_1792 diamondSpear = (class_1792) class_7923.field_41178.method_17966(diamondSpearId).orElse(class_1802.field_8162);
            if (diamondSpear != class_1802.field_8162) {
                return diamondSpear;
            }
        }

        class_2960 spearId = class_2960.method_12829("minecraft:spear");
        if (spearId != null) {
            class_1792 spear = (class_1792) class_7923.field_41178.method_17966(spearId).orElse(class_1802.field_8162);
            if (spear != class_1802.field_8162) {
                return spear;
            }
        }

        return class_1802.field_8547;
    }

    /**
     * Builds one indented child row per expandable type of a slot. The inset is min(10, max(4,
     * rowWidth / 8)), which is 10 for a 318-wide row. The name is narrowed by twice the inset but
     * kept at least 80 wide, and the selector shifts left by the inset.
     */
    private void addTypeRows(String slotId) {
        List<String> types = PunchyAnimationManager.getMixPackExpandableEntryTypes(slotId);
        for (String typeId : types) {
            List<PunchyAnimationManager.PackOption> typeOptions = this.buildTypeOptionsForDisplay(slotId, typeId);
            String selectedType = this.stagedTypeSelection(slotId, typeId);
            int typeIndex = selectedIndex(typeOptions, selectedType);
            int childY = this.listTop + this.rows.size() * ROW_STEP;

            int childInset = Math.min(EXPANDED_CHILD_INSET, Math.max(4, this.rowWidth / 8));
            int childNameX = this.listLeft + childInset;
            int childNameWidth = Math.max(80, this.rowWidth - childInset * 2);
            int childSelectorX = this.listLeft + this.rowWidth + SCROLLBAR_GAP - childInset;
            String typeLabel = "  - " + prettyTypeLabel(typeId);

            class_4185 childNameButton = this.method_37063(class_4185.method_46430(
                    class_2561.method_43470(typeLabel),
                    button -> {
                    }
            ).method_46433(childNameX, childY).method_46437(childNameWidth, ROW_HEIGHT).method_46431());
            childNameButton.field_22763 = false;

            class_4185 childSelectorButton = this.method_37063(class_4185.method_46430(
                    class_2561.method_43470(optionLabel(typeOptions, typeIndex)),
                    button -> {
                        // Cycles type options the same way the main selector does.
                        // stageTypeSelection drops a value equal to the main choice instead of
                        // storing it.
                        String currentType = this.stagedTypeSelection(slotId, typeId);
                        int currentTypeIndex = selectedIndex(typeOptions, currentType);
                        int nextTypeIndex = typeOptions.isEmpty() ? -1 : ((currentTypeIndex + 1) % typeOptions.size());
                        if (nextTypeIndex >= 0) {
                            PunchyAnimationManager.PackOption next = typeOptions.get(nextTypeIndex);
                            this.stageTypeSelection(slotId, typeId, next.optionId());
                            this.hasUnsavedProfileChanges = true;
                            this.rebuildRows();
                        }
                    }
            ).method_46433(childSelectorX, childY).method_46437(this.selectorWidth, ROW_HEIGHT).method_46431());

            this.rows.add(new RowEntry(slotId, typeId, true, childNameButton, childSelectorButton));
            this.rowBaseY.add(childY);
            this.rowWidgets.add(childNameButton);
            this.rowWidgets.add(childSelectorButton);
        }
    }

    /**
     * Moves each row to its base y minus scrollOffset and shows it only when the whole row lies
     * within listTop..listBottom, so partly clipped rows are hidden. Child name buttons never get
     * field_22763, and every row is hidden on the compact profiles page.
     */
    private void updateRowVisibility() {
        for (int i = 0; i < this.rows.size(); i++) {
            RowEntry row = this.rows.get(i);
            int base = this.rowBaseY.get(i);
            int y = base - this.scrollOffset;

            row.nameButton().method_46419(y);
            row.selectorButton().method_46419(y);

            boolean visible = (!this.compactLayout || !this.profilesPage) && y >= this.listTop && y + ROW_HEIGHT <= this.listBottom;
            row.nameButton().field_22764 = visible;
            row.nameButton().field_22763 = visible && !row.child();
            row.selectorButton().field_22764 = visible;
            row.selectorButton().field_22763 = visible;
        }
    }

    /**
     * Thumb length is the visible fraction of the content: a 188 track over 236 of content gives
     * round(188 * 188 / 236) = 150, with a minimum of 10. Position follows scrollOffset /
     * maxScroll, so offset 24 of 48 places the thumb 19 of 38 pixels down.
     */
    private void drawScrollbar(class_332 graphics) {
        if ((this.compactLayout && this.profilesPage) || this.maxScroll <= 0) {
            return;
        }

        int barWidth = SCROLLBAR_WIDTH;
        int barLeft = this.listRight - barWidth;
        int barTop = this.listTop;
        int barBottom = this.listBottom;
        int track = Math.max(1, barBottom - barTop);

        int contentHeight = this.rows.size() * ROW_STEP - ROW_SPACING;
        int viewHeight = this.listBottom - this.listTop;
        int thumbHeight = Math.max(10, Math.round(track * (viewHeight / (float) contentHeight)));
        int maxThumbOffset = track - thumbHeight;
        int thumbOffset = this.maxScroll == 0 ? 0 : Math.round(maxThumbOffset * (this.scrollOffset / (float) this.maxScroll));
        int thumbTop = barTop + thumbOffset;
        int thumbBottom = Math.min(barBottom, thumbTop + thumbHeight);

        BedrockUiStyle.drawScrollbar(graphics, barLeft, barTop, barBottom, barWidth, thumbTop, thumbBottom, this.draggingMainScrollbar);
    }

    private boolean isMouseOverList(double mouseX, double mouseY) {
        return (!this.compactLayout || !this.profilesPage)
                && mouseX >= this.listLeft
                && mouseX <= this.listRight
                && mouseY >= this.listTop
                && mouseY <= this.listBottom;
    }

    /**
     * The bar is the rightmost 8 pixels of the list. The 6-pixel gap left by SCROLLBAR_RESERVE
     * keeps it clear of the selector column.
     */
    private boolean isMouseOverScrollBar(double mouseX, double mouseY) {
        int barLeft = this.listRight - SCROLLBAR_WIDTH;
        return (!this.compactLayout || !this.profilesPage)
                && mouseX >= barLeft
                && mouseX <= this.listRight
                && mouseY >= this.listTop
                && mouseY <= this.listBottom;
    }

    private boolean isMouseOverProfileList(double mouseX, double mouseY) {
        return (!this.compactLayout || this.profilesPage)
                && mouseX >= this.profileListX
                && mouseX <= this.profileListX + this.profileListW
                && mouseY >= this.profileListY
                && mouseY <= this.profileListY + this.profileListH;
    }

    /**
     * Spans from 2 pixels above the profiles title down to 6 pixels above the done button.
     */
    private boolean isMouseOverProfilePanel(double mouseX, double mouseY) {
        int top = this.profilesTitleY - 2;
        int bottom = this.doneButton.method_46427() - 6;
        return (!this.compactLayout || this.profilesPage)
                && mouseX >= this.profilePanelX
                && mouseX <= this.profilePanelX + this.profilePanelW
                && mouseY >= top
                && mouseY <= bottom;
    }

    /**
     * Maps the pointer's position along the list height to scrollOffset and snaps the result to
     * whole rows. With a track of 188 and maxScroll 48, a pointer 94 pixels down gives ratio 0.5,
     * then 24 / 24 = 1 row, so the offset is 24. Positions above or below the list clamp to the
     * ends.
     */
    private void updateScrollFromMouse(double mouseY) {
        int track = this.listBottom - this.listTop;
        if (track <= 0) {
            return;
        }
        float ratio = (float) (((mouseY) - this.listTop) / track);
        ratio = class_3532.method_15363(ratio, 0.0F, 1.0F);
        this.scrollOffset = class_3532.method_15340(Math.round(ratio * (float) this.maxScroll / ROW_STEP) * ROW_STEP, 0, this.maxScroll);
        this.updateRowVisibility();
    }

    /**
     * Resets both the panel offset and its limit to zero on every layout.
     */
    private void recalcProfilePanelScroll() {
        this.profilePanelScroll = 0;
        this.profilePanelMaxScroll = 0;
    }

    /**
     * Targets the list selection. With none, a typed name that exactly matches a listed profile
     * after trimming is selected and scrolled into view. Without any target, the failure status is
     * shown and no modal opens.
     */
    private void openDeleteProfileConfirm() {
        String targetName = this.selectedProfileName();
        if ((targetName == null || targetName.isBlank()) && this.profileNameBox != null) {
            String typed = this.profileNameBox.method_1882();
            if (typed != null) {
                typed = typed.trim();
                if (!typed.isBlank() && this.profiles.contains(typed)) {
                    this.selectedProfile = this.profiles.indexOf(typed);
                    this.ensureSelectedVisibleInProfileList();
                    this.updateProfileRowButtons();
                    targetName = typed;
                }
            }
        }
        if (targetName == null || targetName.isBlank()) {
            this.statusMessage = class_2561.method_43471("punchy.tuning.ui.status.profile_delete_failed").getString();
            return;
        }
        this.pendingDeleteProfileName = targetName;
        // The layout is computed before the flag is set, so the first frame and the first click
        // use current bounds.
        this.recalcDeleteConfirmLayout();
        this.deleteProfileConfirmOpen = true;
    }

    private void cancelDeleteProfileConfirm() {
        this.deleteProfileConfirmOpen = false;
        this.pendingDeleteProfileName = null;
    }

    /**
     * The pending name is read before cancelDeleteProfileConfirm clears it, and the modal closes
     * whether or not the deletion succeeds. A successful delete also resets to resource-pack order
     * and unloads the active profile.
     */
    private void confirmDeleteProfile() {
        String targetName = this.pendingDeleteProfileName;
        this.cancelDeleteProfileConfirm();
        boolean ok = targetName != null && !targetName.isBlank() && MixProfileManager.deleteProfile(targetName);
        if (ok) {
            this.applyResetToResourcePackOrderAndUnloadProfile();
        }
        this.statusMessage = ok
                ? class_2561.method_43469("punchy.tuning.ui.status.profile_deleted", targetName).getString()
                : class_2561.method_43471("punchy.tuning.ui.status.profile_delete_failed").getString();
        this.refreshProfiles(true);
    }

    /**
     * Resets the manager to resource-pack order and unloads the profile. It then drops the staged
     * and unsaved edits and reseeds the staged maps from the resulting config, before listing
     * profiles and rebuilding rows.
     */
    private void applyResetToResourcePackOrderAndUnloadProfile() {
        PunchyAnimationManager.resetMixPacksToResourcePackOrder();
        MixProfileManager.unloadActiveProfileToDefault();
        this.stagedPackSelections.clear();
        this.stagedPackTypeSelections.clear();
        this.setPreviewToResourcePackOrder();
        this.hasUnsavedProfileChanges = false;
        this.mixSessionBaseline = PunchyConfig.snapshot();
        this.initializeStagedSelectionsFromCurrent();
        this.refreshProfiles(true);
        this.rebuildRows();
    }

    /**
     * Centres a modal up to 380 wide and 112 tall in the container. Example: left = 40 + (720 -
     * 380) / 2 = 210 and top = 79 + (355 - 79 - 112) / 2 = 161. Each button is (380 - 32 - 8) / 2
     * = 170 wide, so Cancel spans 226..396 and Confirm spans 404..574, both 30 above the bottom.
     */
    private void recalcDeleteConfirmLayout() {
        int modalWidth = Math.min(380, this.containerRight - this.containerLeft - 24);
        int modalHeight = 112;
        this.deleteModalLeft = this.containerLeft + (this.containerRight - this.containerLeft - modalWidth) / 2;
        this.deleteModalTop = this.containerTop + (this.containerBottom - this.containerTop - modalHeight) / 2;
        this.deleteModalRight = this.deleteModalLeft + modalWidth;
        this.deleteModalBottom = this.deleteModalTop + modalHeight;

        int buttonHeight = 20;
        int gap = 8;
        int buttonWidth = (modalWidth - 32 - gap) / 2;
        this.deleteCancelButtonLeft = this.deleteModalLeft + 16;
        this.deleteCancelButtonTop = this.deleteModalBottom - 30;
        this.deleteCancelButtonRight = this.deleteCancelButtonLeft + buttonWidth;
        this.deleteCancelButtonBottom = this.deleteCancelButtonTop + buttonHeight;
        this.deleteConfirmButtonLeft = this.deleteCancelButtonRight + gap;
        this.deleteConfirmButtonTop = this.deleteCancelButtonTop;
        this.deleteConfirmButtonRight = this.deleteConfirmButtonLeft + buttonWidth;
        this.deleteConfirmButtonBottom = this.deleteConfirmButtonTop + buttonHeight;
    }

    /**
     * Dims the container with a translucent fill, then draws the window, the centred message and
     * both buttons. The calls on method_51448 at the start and end wrap the drawing with a z
     * offset of 500.
     */
    private void drawDeleteProfileConfirmOverlay(class_332 graphics, int mouseX, int mouseY) {
        if (!this.deleteProfileConfirmOpen) {
            return;
        }

        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(0.0F, 0.0F, 500.0F);

        graphics.method_25294(this.containerLeft, this.containerTop, this.containerRight, this.containerBottom, 0x85000000);
        net.minecraft.class_2561 title = nonBlankTranslatable("punchy.tuning.ui.confirm_delete_profile.title", "Voce realmente quer fazer isso?");
        BedrockUiStyle.drawWindow(graphics, this.field_22793, title.getString(), this.deleteModalLeft, this.deleteModalTop, this.deleteModalRight, this.deleteModalBottom);

        String profileName = this.pendingDeleteProfileName == null ? "-" : this.pendingDeleteProfileName;
        net.minecraft.class_2561 messageText = nonBlankTranslatable("punchy.tuning.ui.confirm_delete_profile.message", "Delete profile \"" + profileName + "\"?", profileName);
        // The message is cropped to the modal width minus 24 and centred by its measured width.
        String message = this.field_22793.method_27523(messageText.getString(), this.deleteModalRight - this.deleteModalLeft - 24);
        int messageWidth = this.field_22793.method_1727(message);
        int messageX = this.deleteModalLeft + ((this.deleteModalRight - this.deleteModalLeft - messageWidth) / 2);
        graphics.method_25303(this.field_22793, message, messageX, this.deleteModalTop + 42, 0xFFC6C6C6);

        boolean hoverCancel = isMouseInside(mouseX, mouseY, this.deleteCancelButtonLeft, this.deleteCancelButtonTop, this.deleteCancelButtonRight, this.deleteCancelButtonBottom);
        boolean hoverConfirm = isMouseInside(mouseX, mouseY, this.deleteConfirmButtonLeft, this.deleteConfirmButtonTop, this.deleteConfirmButtonRight, this.deleteConfirmButtonBottom);
        drawModalButton(graphics, this.deleteCancelButtonLeft, this.deleteCancelButtonTop, this.deleteCancelButtonRight, this.deleteCancelButtonBottom, hoverCancel, false, nonBlankTranslatable("gui.cancel", "Cancel"));
        drawModalButton(graphics, this.deleteConfirmButtonLeft, this.deleteConfirmButtonTop, this.deleteConfirmButtonRight, this.deleteConfirmButtonBottom, hoverConfirm, true, nonBlankTranslatable("punchy.tuning.ui.confirm_delete_profile.confirm", "Delete"));
        graphics.method_51448().method_22909();
    }

    private void drawModalButton(class_332 graphics, int left, int top, int right, int bottom, boolean hover, boolean danger, net.minecraft.class_2561 label) {
        BedrockUiStyle.drawRawButton(graphics, this.field_22793, label.getString(), left, top, right, bottom, hover, false, danger, false);
    }

    private static boolean isMouseInside(double mouseX, double mouseY, int left, int top, int right, int bottom) {
        return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
    }

    /**
     * Uses the literal fallback when the translated text is blank or equals the key itself;
     * otherwise it keeps the translation with its arguments.
     */
    private static net.minecraft.class_2561 nonBlankTranslatable(String key, String fallback, Object... args) {
        net.minecraft.class_2561 translated = net.minecraft.class_2561.method_43469(key, args);
        String resolved = translated.getString();
        if (resolved == null || resolved.isBlank() || resolved.equals(key)) {
            return net.minecraft.class_2561.method_43470(fallback);
        }
        return translated;
    }

    /**
     * Moves every profile panel widget, plus the stored title and list y, by the negative of the
     * change, so scrolling from 0 to 16 shifts them up 16. An unchanged value returns early.
     */
    private void setProfilePanelScroll(int newScroll) {
        int clamped = class_3532.method_15340(newScroll, 0, this.profilePanelMaxScroll);
        if (clamped == this.profilePanelScroll) {
            return;
        }
        int delta = clamped - this.profilePanelScroll;
        this.profilePanelScroll = clamped;

        int shift = -delta;
        this.profilesTitleY += shift;
        this.profileListY += shift;
        this.profileNameBox.method_46419(this.profileNameBox.method_46427() + shift);
        this.saveProfileButton.method_46419(this.saveProfileButton.method_46427() + shift);
        this.loadProfileButton.method_46419(this.loadProfileButton.method_46427() + shift);
        this.deleteProfileButton.method_46419(this.deleteProfileButton.method_46427() + shift);
        this.openProfilesButton.method_46419(this.openProfilesButton.method_46427() + shift);
        for (class_4185 profileButton : this.profileRowButtons) {
            profileButton.method_46419(profileButton.method_46427() + shift);
        }
    }

    /**
     * Re-lists the profiles and clamps the list scroll. When the selection is out of range or
     * clearSelection is set, the active profile is preferred. With no active profile,
     * clearSelection leaves nothing selected, while false falls back to the first profile. The
     * name box then mirrors the selection, or is emptied.
     */
    private void refreshProfiles(boolean clearSelection) {
        this.profiles = MixProfileManager.listProfiles();
        this.profileListScroll = class_3532.method_15340(this.profileListScroll, 0, Math.max(0, this.profiles.size() - this.profileVisibleRows));
        if (this.profiles.isEmpty()) {
            this.selectedProfile = -1;
            if (this.profileNameBox != null) {
                this.profileNameBox.method_1852("");
            }
            this.updateProfileRowButtons();
            return;
        }

        if (this.selectedProfile < 0 || this.selectedProfile >= this.profiles.size() || clearSelection) {
            String activeProfile = MixProfileManager.getActiveProfileName();
            if (activeProfile != null) {
                int activeIndex = this.profiles.indexOf(activeProfile);
                if (activeIndex >= 0) {
                    this.selectedProfile = activeIndex;
                }
            } else if (clearSelection) {
                this.selectedProfile = -1;
            }

            if (this.selectedProfile < 0 && !clearSelection) {
                this.selectedProfile = 0;
            } else if (this.selectedProfile >= 0) {
                this.selectedProfile = class_3532.method_15340(this.selectedProfile, 0, this.profiles.size() - 1);
            }
        }

        this.ensureSelectedVisibleInProfileList();
        String selectedName = this.selectedProfileName();
        if (this.profileNameBox != null) {
            if (selectedName != null && !selectedName.isBlank()) {
                this.profileNameBox.method_1852(selectedName);
            } else {
                this.profileNameBox.method_1852("");
            }
        }
        this.updateProfileRowButtons();
    }

    /**
     * Scrolls just far enough to show the selection. Example: selection 8, scroll 0 and 6 rows
     * gives scroll 8 - 6 + 1 = 3, so the selection lands in the last row.
     */
    private void ensureSelectedVisibleInProfileList() {
        if (this.selectedProfile < 0) {
            return;
        }
        int maxScroll = Math.max(0, this.profiles.size() - this.profileVisibleRows);
        if (this.selectedProfile < this.profileListScroll) {
            this.profileListScroll = this.selectedProfile;
        } else if (this.selectedProfile >= this.profileListScroll + this.profileVisibleRows) {
            this.profileListScroll = this.selectedProfile - this.profileVisibleRows + 1;
        }
        this.profileListScroll = class_3532.method_15340(this.profileListScroll, 0, maxScroll);
    }

    /**
     * Row buttons past the end of the list stay shown on the panel, but blank and without
     * field_22763. Filled rows show the name, with a '> ' prefix on the selected profile.
     */
    private void updateProfileRowButtons() {
        for (int i = 0; i < this.profileRowButtons.size(); i++) {
            class_4185 rowButton = this.profileRowButtons.get(i);
            int profileIndex = this.profileListScroll + i;
            if (profileIndex < 0 || profileIndex >= this.profiles.size()) {
                rowButton.field_22764 = !this.compactLayout || this.profilesPage;
                rowButton.field_22763 = false;
                rowButton.method_25355(class_2561.method_43473());
            } else {
                String name = this.profiles.get(profileIndex);
                boolean selected = profileIndex == this.selectedProfile;
                rowButton.field_22764 = !this.compactLayout || this.profilesPage;
                rowButton.field_22763 = rowButton.field_22764;
                rowButton.method_25355(class_2561.method_43470((selected ? "> " : "") + name));
            }
        }
    }

    /**
     * visibleRow plus profileListScroll gives the profile index, and clicks on blank rows are
     * ignored. The chosen name is copied into the name box.
     */
    private void selectProfileAtVisibleRow(int visibleRow) {
        int index = this.profileListScroll + visibleRow;
        if (index < 0 || index >= this.profiles.size()) {
            return;
        }
        this.selectedProfile = index;
        String selectedName = this.selectedProfileName();
        if (selectedName != null && this.profileNameBox != null) {
            this.profileNameBox.method_1852(selectedName);
        }
        this.ensureSelectedVisibleInProfileList();
        this.updateProfileRowButtons();
    }

    private String selectedProfileName() {
        if (this.selectedProfile < 0 || this.selectedProfile >= this.profiles.size()) {
            return null;
        }
        return this.profiles.get(this.selectedProfile);
    }

    /**
     * First tries class_156.method_668().method_60932 on the profiles directory. If that throws,
     * it falls back to java.awt.Desktop. It returns false when Desktop is unsupported or opening
     * fails.
     */
    private boolean openProfilesFolder() {
        try {
            Path dir = MixProfileManager.profilesDirectoryPath();
            class_156.method_668().method_60932(dir);
            return true;
        } catch (Exception ignored) {
        }

        try {
            Path dir = MixProfileManager.profilesDirectoryPath();
            if (!Desktop.isDesktopSupported()) {
                return false;
            }
            Desktop.getDesktop().open(dir.toFile());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Replaces both staged maps with the snapshot's selections and empties both preview maps. A
     * null snapshot leaves all four maps empty.
     */
    private void initializeStagedSelectionsFromCurrent() {
        var data = PunchyConfig.snapshot();
        this.stagedPackSelections.clear();
        this.stagedPackTypeSelections.clear();
        this.previewPackSelections.clear();
        this.previewPackTypeSelections.clear();
        if (data == null) {
            return;
        }
        if (data.animationPackSelections != null) {
            this.stagedPackSelections.putAll(data.animationPackSelections);
        }
        if (data.animationPackTypeSelections != null) {
            this.stagedPackTypeSelections.putAll(data.animationPackTypeSelections);
        }
    }

    /**
     * Lookup order: a staged entry, even a blank one, which reads as punchy_default; then the
     * preview; then the manager's effective option; then punchy_default.
     */
    private String stagedMainSelection(String slotId) {
        if (this.stagedPackSelections.containsKey(slotId)) {
            String selected = this.stagedPackSelections.get(slotId);
            if (selected == null || selected.isBlank()) {
                return "punchy_default";
            }
            return selected;
        }

        String previewSelected = this.previewPackSelections.get(slotId);
        if (previewSelected != null && !previewSelected.isBlank()) {
            return previewSelected;
        }

        String selected = this.stagedPackSelections.get(slotId);
        if (selected != null && !selected.isBlank()) {
            return selected;
        }
        String effective = PunchyAnimationManager.getSelectedMixPackOption(slotId);
        if (effective != null && !effective.isBlank()) {
            return effective;
        }

        return "punchy_default";
    }

    /**
     * Key normalisation matches stageTypeSelection, so type ' Heavy ' on kind:empty_hand reads key
     * 'kind:empty_hand|heavy'. It falls back through staged, preview and the manager's effective
     * type option, and finally to the slot's main choice.
     */
    private String stagedTypeSelection(String slotId, String typeId) {
        String key = slotId + "|" + (typeId == null ? "" : typeId.trim().toLowerCase(java.util.Locale.ROOT));
        String selected = this.stagedPackTypeSelections.get(key);
        if (selected != null && !selected.isBlank()) {
            return selected;
        }
        String previewSelected = this.previewPackTypeSelections.get(key);
        if (previewSelected != null && !previewSelected.isBlank()) {
            return previewSelected;
        }
        String effectiveType = PunchyAnimationManager.getSelectedMixPackTypeOption(slotId, typeId);
        if (effectiveType != null && !effectiveType.isBlank()) {
            return effectiveType;
        }
        return this.stagedMainSelection(slotId);
    }

    /**
     * Changing a slot's main choice drops every staged and preview type override for that slot,
     * meaning keys starting with the slot id and '|', and also the slot's preview. A blank option
     * removes the staged entry; otherwise the trimmed lower-case id is stored.
     */
    private void stageMainSelection(String slotId, String optionId) {
        if (slotId == null || slotId.isBlank()) {
            return;
        }
        String keyPrefix = slotId + "|";
        this.stagedPackTypeSelections.keySet().removeIf(key -> key != null && key.startsWith(keyPrefix));
        this.previewPackSelections.remove(slotId);
        this.previewPackTypeSelections.keySet().removeIf(key -> key != null && key.startsWith(keyPrefix));
        if (optionId == null || optionId.isBlank()) {
            this.stagedPackSelections.remove(slotId);
            return;
        }
        String normalized = optionId.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.isBlank()) {
            this.stagedPackSelections.remove(slotId);
            return;
        }
        this.stagedPackSelections.put(slotId, normalized);
    }

    /**
     * An override that is blank, punchy_default or equal to the slot's main choice is removed
     * instead of stored, so only real differences stay staged.
     */
    private void stageTypeSelection(String slotId, String typeId, String optionId) {
        if (slotId == null || slotId.isBlank() || typeId == null || typeId.isBlank()) {
            return;
        }
        String normalizedType = typeId.trim().toLowerCase(java.util.Locale.ROOT);
        String key = slotId + "|" + normalizedType;
        this.previewPackTypeSelections.remove(key);
        String normalizedOption = optionId == null ? "" : optionId.trim().toLowerCase(java.util.Locale.ROOT);
        String main = this.stagedMainSelection(slotId);
        if (normalizedOption.isBlank() || "punchy_default".equals(normalizedOption) || normalizedOption.equals(main)) {
            this.stagedPackTypeSelections.remove(key);
            return;
        }
        this.stagedPackTypeSelections.put(key, normalizedOption);
    }

    /**
     * For every slot, previews the first non-default option. For each entry type, it previews the
     * first non-default type option, or else the main one.
     */
    private void setPreviewToResourcePackOrder() {
        this.previewPackSelections.clear();
        this.previewPackTypeSelections.clear();

        List<String> slots = PunchyAnimationManager.getMixPackAnimationNames();
        if (slots == null || slots.isEmpty()) {
            return;
        }

        for (String slotId : slots) {
            if (slotId == null || slotId.isBlank()) {
                continue;
            }

            String mainOption = resolveResourceOrderMainOption(slotId);
            this.previewPackSelections.put(slotId, mainOption);

            List<String> types = PunchyAnimationManager.getMixPackEntryTypes(slotId);
            if (types == null || types.isEmpty()) {
                continue;
            }
            for (String typeId : types) {
                if (typeId == null || typeId.isBlank()) {
                    continue;
                }
                String key = slotId + "|" + typeId.trim().toLowerCase(java.util.Locale.ROOT);
                String typeOption = resolveResourceOrderTypeOption(slotId, typeId, mainOption);
                if (typeOption != null && !typeOption.isBlank()) {
                    this.previewPackTypeSelections.put(key, typeOption);
                }
            }
        }
    }

    /**
     * Returns the first option whose id is non-blank and not punchy_default; if there is none,
     * returns punchy_default.
     */
    private static String resolveResourceOrderMainOption(String slotId) {
        List<PunchyAnimationManager.PackOption> options = PunchyAnimationManager.getMixPackOptions(slotId);
        if (options == null || options.isEmpty()) {
            return "punchy_default";
        }
        for (PunchyAnimationManager.PackOption option : options) {
            if (option == null || option.optionId() == null || option.optionId().isBlank()) {
                continue;
            }
            if ("punchy_default".equals(option.optionId())) {
                continue;
            }
            return option.optionId();
        }
        return "punchy_default";
    }

    /**
     * Applies the same rule to PunchyTuningConfig's type option ids, falling back to mainOption,
     * or to punchy_default when mainOption is blank.
     */
    private static String resolveResourceOrderTypeOption(String slotId, String typeId, String mainOption) {
        List<String> options = PunchyTuningConfig.getMixPackSlotEntryTypeOptionIds(slotId, typeId);
        if (options == null || options.isEmpty()) {
            return mainOption == null || mainOption.isBlank() ? "punchy_default" : mainOption;
        }
        for (String option : options) {
            if (option == null || option.isBlank() || "punchy_default".equals(option)) {
                continue;
            }
            return option;
        }
        return mainOption == null || mainOption.isBlank() ? "punchy_default" : mainOption;
    }

    /**
     * Puts the staged main choice first when it is not already listed, then drops punchy_default.
     * So a slot whose main is punchy_default and that has no type ids yields an empty list, and
     * its selector shows '-'.
     */
    private List<PunchyAnimationManager.PackOption> buildTypeOptionsForDisplay(String slotId, String typeId) {
        List<String> optionIds = PunchyTuningConfig.getMixPackSlotEntryTypeOptionIds(slotId, typeId);
        List<String> normalized = new ArrayList<>(optionIds == null ? List.of() : optionIds);

        String main = this.stagedMainSelection(slotId);
        if (main != null && !main.isBlank() && !normalized.contains(main)) {
            normalized.add(0, main);
        }
        if (normalized.isEmpty()) {
            return List.of();
        }

        List<PunchyAnimationManager.PackOption> result = new ArrayList<>(normalized.size());
        for (String optionId : normalized) {
            if ("punchy_default".equals(optionId)) {
                continue;
            }
            result.add(new PunchyAnimationManager.PackOption(
                    optionId,
                    this.displayPackOptionLabel(optionId)
            ));
        }
        return result;
    }

    /**
     * Strips a pack: prefix, a file/ or file\ prefix and a .zip or .jar suffix, then turns '_' and
     * '-' into spaces. Example: pack:file/My_Cool-Pack.zip becomes 'My Cool Pack'. If nothing is
     * left, the raw id is returned.
     */
    private String displayPackOptionLabel(String optionId) {
        if (optionId == null || optionId.isBlank()) {
            return "Unknown";
        }
        // This one id gets a fixed label with § colour codes.
        if ("pack:punchy:punchy".equals(optionId)) {
            return "\u00A7bPunchy! \u00A7eDefault";
        }

        String cleaned = optionId;
        if (cleaned.startsWith("pack:")) {
            cleaned = cleaned.substring("pack:".length());
        }
        if (cleaned.startsWith("file/")) {
            cleaned = cleaned.substring("file/".length());
        }
        if (cleaned.startsWith("file\\")) {
            cleaned = cleaned.substring("file\\".length());
        }
        if (cleaned.endsWith(".zip")) {
            cleaned = cleaned.substring(0, cleaned.length() - 4);
        }
        if (cleaned.endsWith(".jar")) {
            cleaned = cleaned.substring(0, cleaned.length() - 4);
        }

        cleaned = cleaned.replace('_', ' ').replace('-', ' ').trim();
        if (cleaned.isBlank()) {
            return optionId;
        }
        return cleaned;
    }

    /**
     * Returns -1 for no options. An id that is not found falls back to 0, so the first option is
     * shown and the next click moves to index 1.
     */
    private static int selectedIndex(List<PunchyAnimationManager.PackOption> options, String selectedId) {
        if (options == null || options.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).optionId().equals(selectedId)) {
                return i;
            }
        }
        return 0;
    }

    private static String optionLabel(List<PunchyAnimationManager.PackOption> options, int selectedIndex) {
        if (options == null || options.isEmpty() || selectedIndex < 0 || selectedIndex >= options.size()) {
            return "-";
        }
        return options.get(selectedIndex).label();
    }

    /**
     * Splits on underscores, spaces and lower-to-upper case changes, then capitalises each word.
     * Example: 'heavyAttack_two' becomes 'Heavy Attack Two', and a blank input gives 'Type'.
     */
    private static String prettyTypeLabel(String rawType) {
        if (rawType == null || rawType.isBlank()) {
            return "Type";
        }
        String value = rawType.trim().replace('_', ' ');
        value = value.replaceAll("([a-z])([A-Z])", "$1 $2");
        String[] parts = value.toLowerCase(java.util.Locale.ROOT).split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.toString();
    }

    /**
     * child marks a type row under slotId, with entryType as its type id; main rows use null and
     * false. The two buttons are the widgets that updateRowVisibility moves and shows.
     */
    private record RowEntry(String slotId, String entryType, boolean child, class_4185 nameButton, class_4185 selectorButton) {
    }

}
