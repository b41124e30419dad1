/*
 * Builds an in-game editor for first-person tuning values, where ten FloatSlider controls edit
 * offset, rotation, scale and pivot for the held item, the arm, or a fishing-line proxy. Each
 * slider change writes straight into the live profile held by ToolTuning, ArmToolTuning or
 * FishingLineProxyTuning. Editor target, hand and scope decide which profile
 * loadFromCurrentProfile reads and applyToCurrentProfile writes, and the syncing flag stops a
 * programmatic load from echoing back as an edit. A side panel lists saved profiles from
 * TuningProfileManager for save, load, delete behind a modal confirm, and opening the profiles
 * folder. layoutWidgets places everything from the window size, switching to a two-page compact
 * layout below 640 pixels, and while a slider is being dragged every other widget is hidden.
 */
package punchy.client.tuning;

import java.awt.Desktop;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

import punchy.client.gui.BedrockUiStyle;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.SpearStateMachine;
import punchy.compat.PunchyPuppiesCompat;
import punchy.config.PunchyTuningConfig;

/**
 * Most int fields are rectangles that layoutWidgets or recalcDeleteConfirmLayout compute, and that
 * rendering and mouse hit-testing read back later. Any code that moves a widget must therefore run
 * layoutWidgets again, or clicks and drawing stop lining up. The slider and button widgets are
 * created once per method_25426 call at 0,0 and only get real coordinates during layout.
 */
public final class TuningWorkbenchScreen extends class_437 {
    private static final int CONTROL_HEIGHT = 20;
    /**
     * A slider is 34 pixels tall and rows are 36 apart, leaving a 2 pixel gap.
     * layoutSliderViewport subtracts that trailing gap from the viewport bottom, so the bottom
     * edge sits on the last shown slider.
     */
    private static final int SLIDER_HEIGHT = 34;
    private static final int SLIDER_STEP = 36;
    /**
     * Also sets how many profile row buttons method_25426 creates. The profile list is separately
     * capped at 6 rows in layoutWidgets, so both limits agree only while this stays 6.
     */
    private static final int MAX_VISIBLE_SLIDERS = 6;
    private static final int SLIDER_SCROLLBAR_WIDTH = 10;

    /**
     * The key is the translation key shown on scopeButton. GLOBAL can only be reached in the arm
     * editor, because normalizeScopeForTarget forces SPECIFIC whenever the target is not ARM.
     */
    private enum Scope {
        GLOBAL("punchy.tuning.ui.scope.global"),
        SPECIFIC("punchy.tuning.ui.scope.specific");

        final String key;

        Scope(String key) {
            this.key = key;
        }
    }

    /**
     * cycleEditorTarget steps through these in order. FISHING_LINE is skipped, and later dropped
     * again, whenever the selected hand does not hold a fishing rod.
     */
    private enum EditorTarget {
        ITEM,
        ARM,
        FISHING_LINE
    }

    /**
     * scope and leftHand together with editorTarget and selectedKind form the key that
     * getCurrentProfile, getCurrentArmProfile and getCurrentFishingLineProfile use. leftHand means
     * the off hand is selected; which physical arm that is gets resolved by
     * selectedHandTargetsLeftArm. selectedKind is refreshed each tick from the held item.
     */
    private Scope scope = Scope.SPECIFIC;
    private boolean leftHand = false;
    private VanillaFirstPersonItemLayer.ToolKind selectedKind = VanillaFirstPersonItemLayer.ToolKind.AXE;

    private class_4185 scopeButton;
    private class_4185 handButton;
    private class_4185 targetButton;
    private class_4185 kindButton;
    private class_4185 resetButton;
    private class_4185 resetCurrentButton;
    private class_4185 mirrorButton;
    private class_4185 reloadTuningButton;
    private class_4185 saveProfileButton;
    private class_4185 loadProfileButton;
    private class_4185 deleteProfileButton;
    private class_4185 importProfileButton;
    private class_4185 doneButton;

    private FloatSlider offX;
    private FloatSlider offY;
    private FloatSlider offZ;
    private FloatSlider rotX;
    private FloatSlider rotY;
    private FloatSlider rotZ;
    private FloatSlider scale;
    private FloatSlider pivotX;
    private FloatSlider pivotY;
    private FloatSlider pivotZ;

    private final List<FloatSlider> sliders = new ArrayList<>();
    private final List<class_339> uiWidgets = new ArrayList<>();
    /**
     * Set on a left press over a shown slider and cleared on release, target change, page toggle
     * and modal open. While it is non-null, method_25394 draws only this slider, scrolling is
     * ignored, and applyFocusVisibility disables every other widget.
     */
    private FloatSlider activeSlider = null;

    private class_342 profileNameBox;

    /**
     * A snapshot of TuningProfileManager.listProfiles taken by refreshProfiles. selectedProfile
     * indexes into it and is -1 when nothing is chosen. Every read goes through
     * selectedProfileName, which range-checks the index.
     */
    private List<String> profiles = List.of();
    private int selectedProfile = -1;
    private String statusMessage = "";
    /**
     * While true, FloatSlider changes do not reach applyToCurrentProfile. It must be set around
     * every setFloat batch, or loading a profile would write its own values straight back and mark
     * the profiles dirty.
     */
    private boolean syncing = false;
    private boolean compactLayout = false;
    /**
     * Only has an effect in compact layout, where it shows the profile page instead of the editor
     * sliders. In wide layout both halves are shown side by side.
     */
    private boolean profilesPage = false;
    /**
     * Lets a second method_25426 pass on the same instance keep the unsaved-changes flag, the
     * current profile selection and the text typed in the name box, instead of treating it as a
     * fresh open.
     */
    private boolean initializedOnce = false;
    private class_4185 pageButton;
    private int visibleSliderCount = MAX_VISIBLE_SLIDERS;

    /**
     * scrollOffset is subtracted from every y by place and layoutSliderViewport. layoutWidgets
     * resets both fields to zero on each pass.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;

    private int profilesTitleX = 0;
    private int profilesTitleY = 0;
    private int profileListX = 0;
    private int profileListY = 0;
    private int profileListW = 0;
    private int profileListH = 0;
    /**
     * The index of the first profile shown in the list. It is kept within 0 to profiles.size()
     * minus visibleProfileRows() by every writer.
     */
    private int profileListScroll = 0;
    private boolean draggingMainScrollbar = false;
    private boolean draggingProfileScrollbar = false;
    private boolean draggingSliderScrollbar = false;
    /**
     * The number of slider rows scrolled past at the top of the slider viewport. It is limited to
     * 0 to maxSliderScroll by layoutSliderViewport.
     */
    private int sliderScrollOffset = 0;
    private int maxSliderScroll = 0;
    private int sliderViewportLeft = 0;
    private int sliderViewportRight = 0;
    private int sliderViewportTop = 0;
    private int sliderViewportBottom = 0;

    /**
     * A fixed pool of clickable rows. Scrolling only relabels them and toggles their flags in
     * updateProfileRowButtons; no widgets are added or removed.
     */
    private final List<class_4185> profileRowButtons = new ArrayList<>();

    private int containerLeft = 0;
    private int containerRight = 0;

    private int mainScrollX = 0;
    private int mainScrollTop = 0;
    private int mainScrollBottom = 0;
    private int profileScrollX = 0;
    private int profileScrollTop = 0;
    private int profileScrollBottom = 0;

    private int mainPanelLeft = 0;
    private int mainPanelTop = 0;
    private int mainPanelRight = 0;
    private int mainPanelBottom = 0;
    private int leftPanelLeft = 0;
    private int leftPanelTop = 0;
    private int leftPanelRight = 0;
    private int leftPanelBottom = 0;
    private int rightPanelLeft = 0;
    private int rightPanelTop = 0;
    private int rightPanelRight = 0;
    private int rightPanelBottom = 0;

    private EditorTarget editorTarget = EditorTarget.ITEM;
    /**
     * Set by every edit, reset, mirror and fishing-line change. It is cleared by a successful
     * save, load or reset-to-default, or by deleting the active profile. method_25419 checks it to
     * decide whether to ask before closing.
     */
    private boolean hasUnsavedProfileChanges = false;
    /**
     * The delete modal is drawn by hand rather than built from widgets. Its buttons are plain
     * rectangles that method_25402 hit-tests, and while it is open every key and mouse handler
     * swallows input.
     */
    private boolean deleteProfileConfirmOpen = false;
    private String pendingDeleteProfileName = null;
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
     * May be null, for example from the no-argument constructor. In that case closing falls
     * through to super.method_25419 instead of switching back.
     */
    private final class_437 parentScreen;

    public TuningWorkbenchScreen() {
        this(null);
    }

    public TuningWorkbenchScreen(class_437 parentScreen) {
        super(class_2561.method_43471("punchy.tuning.ui.title"));
        this.parentScreen = parentScreen;
    }

    /**
     * Static so render code can ask without holding a reference to the screen. It is true when
     * class_310.method_1551() is non-null and its field_1755 is an instance of this class.
     */
    public static boolean shouldRenderPivotMarker() {
        class_310 mc = class_310.method_1551();
        return mc != null
                && mc.field_1755 instanceof TuningWorkbenchScreen;
    }

    /**
     * Rebuilds the whole widget set and can run more than once on the same instance, so lists are
     * cleared first to avoid duplicate sliders, buttons and row buttons.
     */
    @Override
    protected void method_25426() {
        // The old text box is about to be replaced by a new one, so its text is captured here and
        // written back near the end of the method.
        String profileDraft = profileNameBox == null ? "" : profileNameBox.method_1882();
        this.activeSlider = null;
        this.method_37067();
        sliders.clear();
        uiWidgets.clear();
        profileRowButtons.clear();

        // Every widget is created at 0,0 with a placeholder width. layoutWidgets, called last,
        // gives all of them their real position and size.
        int sliderW = 200;
        int sliderH = SLIDER_HEIGHT;

        // Clicks are ignored outside the arm editor because the other targets are pinned to
        // SPECIFIC scope. A toggle reloads the sliders from the newly selected profile and lays
        // out again, since arm GLOBAL scope hides the rotation rows.
        scopeButton = addUiWidget(class_4185.method_46430(scopeLabel(), b -> {
            if (!isArmEditor()) {
                return;
            }
            scope = switch (scope) {
                case GLOBAL -> Scope.SPECIFIC;
                case SPECIFIC -> Scope.GLOBAL;
            };
            refreshHeaderButtons();
            loadFromCurrentProfile();
            layoutWidgets();
        }).method_46433(0, 0).method_46437(110, CONTROL_HEIGHT).method_46431());

        // autoKindFromHeldItem may undo the toggle. For example, switching to an empty off hand
        // while the main hand holds an axe flips leftHand straight back to the main hand.
        handButton = addUiWidget(class_4185.method_46430(handLabel(), b -> {
            leftHand = !leftHand;
            autoKindFromHeldItem();
            refreshHeaderButtons();
            loadFromCurrentProfile();
            layoutWidgets();
        }).method_46433(0, 0).method_46437(90, CONTROL_HEIGHT).method_46431());

        // normalizeScopeForTarget must follow the cycle, because it drops a FISHING_LINE target
        // when no rod is held and forces SPECIFIC scope for non-arm targets. activeSlider is
        // cleared because the set of shown sliders changes.
        targetButton = addUiWidget(class_4185.method_46430(targetLabel(), b -> {
            cycleEditorTarget();
            normalizeScopeForTarget();
            this.activeSlider = null;
            refreshHeaderButtons();
            loadFromCurrentProfile();
            layoutWidgets();
        }).method_46433(0, 0).method_46437(92, CONTROL_HEIGHT).method_46431());

        // Its action is empty and field_22763 is kept false here, in refreshHeaderButtons and in
        // applyFocusVisibility. The button only serves as the area where renderKindButtonContent
        // draws the held item.
        kindButton = addUiWidget(class_4185.method_46430(kindLabel(), b -> {
        }).method_46433(0, 0).method_46437(160, CONTROL_HEIGHT).method_46431());
        kindButton.field_22763 = false;

        // These starting ranges are replaced by configureSliderRangesForCurrentTarget on each
        // load. The sliders are appended to sliders in this order, which visibleTuningSliders
        // repeats for the on-screen order.
        offX = addSlider(0, 0, sliderW, sliderH, "offX", -2.0f, 2.0f);
        offY = addSlider(0, 0, sliderW, sliderH, "offY", -2.0f, 2.0f);
        offZ = addSlider(0, 0, sliderW, sliderH, "offZ", -2.0f, 2.0f);
        rotX = addSlider(0, 0, sliderW, sliderH, "rotX", -180.0f, 180.0f);
        rotY = addSlider(0, 0, sliderW, sliderH, "rotY", -180.0f, 180.0f);
        rotZ = addSlider(0, 0, sliderW, sliderH, "rotZ", -180.0f, 180.0f);
        scale = addSlider(0, 0, sliderW, sliderH, "scale", 0.1f, 3.0f);
        pivotX = addSlider(0, 0, sliderW, sliderH, "pivotX", -1.0f, 1.0f);
        pivotY = addSlider(0, 0, sliderW, sliderH, "pivotY", -1.0f, 1.0f);
        pivotZ = addSlider(0, 0, sliderW, sliderH, "pivotZ", -1.0f, 1.0f);

        // Returns the live tuning to defaults through TuningProfileManager. refreshProfiles(true)
        // then re-picks the selection from whatever profile is active afterwards, and the sliders
        // reload in every case, even on failure.
        resetButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.reset_to_default"), b -> {
            boolean ok = TuningProfileManager.unloadActiveProfileToDefault();
            this.statusMessage = ok
                    ? class_2561.method_43471("punchy.tuning.ui.status.reset_to_default_done").getString()
                    : class_2561.method_43471("punchy.tuning.ui.status.reset_to_default_failed").getString();
            if (ok) {
                this.hasUnsavedProfileChanges = false;
            }
            refreshProfiles(true);
            loadFromCurrentProfile();
        }).method_46433(0, 0).method_46437(120, CONTROL_HEIGHT).method_46431());

        // resetCurrentProfile writes identity values through applyToCurrentProfile. The reload
        // afterwards brings the sliders back in line with what was actually stored.
        resetCurrentButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.reset_current"), b -> {
            resetCurrentProfile();
            loadFromCurrentProfile();
        }).method_46433(0, 0).method_46437(120, CONTROL_HEIGHT).method_46431());

        mirrorButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.mirror_hand"), b -> {
            mirrorToOtherHand();
            loadFromCurrentProfile();
        }).method_46433(0, 0).method_46437(120, CONTROL_HEIGHT).method_46431());

        // Despite the field name, this runs PunchyTuningConfig.exportTuningHelperDevAndOpen and
        // only reports the result in the status line. It touches neither profile state nor the
        // unsaved flag.
        reloadTuningButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.export_tuning_helper_dev"), b -> {
            boolean ok = PunchyTuningConfig.exportTuningHelperDevAndOpen();
            this.statusMessage = ok
                    ? class_2561.method_43471("punchy.tuning.ui.status.export_tuning_helper_dev_done").getString()
                    : class_2561.method_43471("punchy.tuning.ui.status.export_tuning_helper_dev_failed").getString();
        }).method_46433(0, 0).method_46437(120, CONTROL_HEIGHT).method_46431());

        profileNameBox = new class_342(this.field_22793, 0, 0, 220, 20, class_2561.method_43471("punchy.tuning.ui.profile_name"));
        profileNameBox.method_1880(64);
        addUiWidget(profileNameBox);

        // A blank name falls back to defaultProfileName and is written into the box so the user
        // sees what was used. For example, minecraft:iron_axe in the main hand gives
        // iron_axe_main_specific.
        saveProfileButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.save_profile"), b -> {
            String name = profileNameBox.method_1882();
            if (name == null || name.isBlank()) {
                name = defaultProfileName();
                profileNameBox.method_1852(name);
            }
            boolean ok = TuningProfileManager.saveCurrentAs(name);
            this.statusMessage = ok
                    ? class_2561.method_43469("punchy.tuning.ui.status.profile_saved", name).getString()
                    : class_2561.method_43471("punchy.tuning.ui.status.profile_save_failed").getString();
            if (ok) {
                this.hasUnsavedProfileChanges = false;
            }
            refreshProfiles(true);
        }).method_46433(0, 0).method_46437(106, CONTROL_HEIGHT).method_46431());

        // name is null when no row is selected, which short-circuits to the failure message. The
        // sliders reload either way, and refreshProfiles(false) keeps the current selection
        // instead of jumping to the active profile.
        loadProfileButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.load_profile"), b -> {
            String name = selectedProfileName();
            boolean ok = name != null && TuningProfileManager.loadProfile(name);
            this.statusMessage = ok
                    ? class_2561.method_43469("punchy.tuning.ui.status.profile_loaded", name).getString()
                    : class_2561.method_43471("punchy.tuning.ui.status.profile_load_failed").getString();
            if (ok) {
                this.hasUnsavedProfileChanges = false;
            }
            loadFromCurrentProfile();
            refreshProfiles(false);
        }).method_46433(0, 0).method_46437(106, CONTROL_HEIGHT).method_46431());

        // Only opens the modal. The actual deletion happens in confirmDeleteProfile after a click
        // or Enter.
        deleteProfileButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.delete_profile"), b -> {
            openDeleteProfileConfirm();
        }).method_46433(0, 0).method_46437(220, CONTROL_HEIGHT).method_46431());

        importProfileButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.open_profiles_folder"), b -> {
            boolean ok = openProfilesFolder();
            this.statusMessage = ok
                    ? class_2561.method_43471("punchy.tuning.ui.status.profiles_folder_opened").getString()
                    : class_2561.method_43471("punchy.tuning.ui.status.profiles_folder_open_failed").getString();
        }).method_46433(0, 0).method_46437(220, CONTROL_HEIGHT).method_46431());

        // Goes through method_25419, so unsaved edits trigger the confirmation screen rather than
        // closing at once.
        doneButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> this.method_25419()).method_46433(0, 0).method_46437(220, CONTROL_HEIGHT).method_46431());

        // row is copied into a final local so each lambda captures its own value. The visible row
        // maps to profile index profileListScroll + row when clicked.
        for (int i = 0; i < MAX_VISIBLE_SLIDERS; i++) {
            final int row = i;
            class_4185 rowButton = addUiWidget(class_4185.method_46430(class_2561.method_43473(), b -> selectProfileAtVisibleRow(row))
                    .method_46433(0, 0)
                    .method_46437(220, 14)
                    .method_46431());
            profileRowButtons.add(rowButton);
        }

        // Only shown in compact layout. The active slider and the focus from method_25395 are
        // cleared so nothing from the hidden page keeps input.
        pageButton = addUiWidget(class_4185.method_46430(class_2561.method_43471("punchy.tuning.ui.profiles"), b -> {
            profilesPage = !profilesPage;
            activeSlider = null;
            this.method_25395(null);
            layoutWidgets();
        }).method_46433(0, 0).method_46437(100, CONTROL_HEIGHT).method_46431());

        // The order matters. Scope is normalized before profiles load, the held item fixes
        // selectedKind before the sliders read a profile, and layoutWidgets runs last because it
        // needs every widget to exist.
        normalizeScopeForTarget();
        if (!initializedOnce) {
            hasUnsavedProfileChanges = false;
        }

        // On the first open the selection follows the active profile, or none. Later rebuilds keep
        // the user's selection.
        refreshProfiles(!initializedOnce);
        autoKindFromHeldItem();
        refreshHeaderButtons();
        loadFromCurrentProfile();
        // refreshProfiles has just replaced the box text with the selected name, so on a rebuild
        // the captured draft is put back over it.
        if (initializedOnce) {
            profileNameBox.method_1852(profileDraft);
        }
        initializedOnce = true;
        layoutWidgets();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * The close path. With unsaved edits it hands off to a confirmation screen and returns without
     * closing.
     */
    @Override
    public void method_25419() {
        if (hasUnsavedProfileChanges) {
            confirmDiscardUnsavedProfileChanges();
            return;
        }
        discardUnsavedChangesAndClose();
    }

    /**
     * reloadActiveProfileFast puts back the stored active profile, which throws away every unsaved
     * slider edit. The parent screen is then shown, if there is one, and otherwise the default
     * close runs.
     */
    private void discardUnsavedChangesAndClose() {
        class_310 client = this.field_22787;
        if (client != null) {
            PunchyTuningConfig.reloadActiveProfileFast(client.method_1478());
            if (parentScreen != null) {
                client.method_1507(parentScreen);
                return;
            }
        }
        super.method_25419();
    }

    /**
     * Without a client there is nothing to show the confirmation on, so edits are discarded at
     * once. Otherwise a class_410 is opened: true clears the flag and closes, while false switches
     * back to this same instance with its fields intact.
     */
    private void confirmDiscardUnsavedProfileChanges() {
        class_310 client = this.field_22787;
        if (client == null) {
            discardUnsavedChangesAndClose();
            return;
        }
        client.method_1507(new class_410(result -> {
            if (result) {
                hasUnsavedProfileChanges = false;
                discardUnsavedChangesAndClose();
            } else {
                client.method_1507(this);
            }
        },
                class_2561.method_43471("punchy.tuning.ui.confirm_unsaved_profile.title"),
                class_2561.method_43471("punchy.tuning.ui.confirm_unsaved_profile.message"),
                class_2561.method_43471("punchy.tuning.ui.confirm_unsaved_profile.ignore_exit"),
                class_2561.method_43471("punchy.tuning.ui.confirm_unsaved_profile.cancel")));
    }

    /**
     * applyFocusVisibility runs every frame, so widget flags always match the current target, page
     * and drag state, even after the held item changes between ticks.
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        applyFocusVisibility();
        // While a slider is dragged, only that slider is drawn, with no backdrop or panels. This
        // lets the user watch the held item in the world behind it.
        if (activeSlider != null) {
            activeSlider.drawStyled(guiGraphics, mouseX, mouseY);
            return;
        }

        BedrockUiStyle.drawBackdrop(guiGraphics, this.field_22789, this.field_22790);
        drawWorkbenchPanels(guiGraphics);
        renderProfileList(guiGraphics);

        // Shown buttons and sliders get an empty message and have field_22764 cleared, so
        // super.method_25394 does not draw them in their default look. The parallel lists keep
        // index i bound to the same widget, so each one gets its own message back. Widgets of
        // other types, such as the name box, are left for super to draw.
        List<class_4185> styledButtons = new ArrayList<>();
        List<class_2561> originalButtonMessages = new ArrayList<>();
        List<FloatSlider> styledSliders = new ArrayList<>();
        List<class_2561> originalSliderMessages = new ArrayList<>();
        for (class_339 widget : uiWidgets) {
            if (widget instanceof class_4185 button && button.field_22764) {
                styledButtons.add(button);
                originalButtonMessages.add(button.method_25369());
                button.method_25355(class_2561.method_43473());
                button.field_22764 = false;
            } else if (widget instanceof FloatSlider slider && slider.field_22764) {
                styledSliders.add(slider);
                originalSliderMessages.add(slider.method_25369());
                slider.method_25355(class_2561.method_43473());
                slider.field_22764 = false;
            }
        }

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        for (int i = 0; i < styledButtons.size(); i++) {
            styledButtons.get(i).method_25355(originalButtonMessages.get(i));
            styledButtons.get(i).field_22764 = true;
        }
        for (int i = 0; i < styledSliders.size(); i++) {
            styledSliders.get(i).method_25355(originalSliderMessages.get(i));
            styledSliders.get(i).field_22764 = true;
        }

        // Drawn after super so the restyled controls sit over anything it drew. The kind button
        // content and the scrollbars come after the buttons so they stay on top.
        renderStyledSliders(guiGraphics, mouseX, mouseY);
        renderStyledButtons(guiGraphics, mouseX, mouseY);
        renderKindButtonContent(guiGraphics);
        renderProfileScrollbar(guiGraphics);
        renderSliderScrollbar(guiGraphics);
        renderMainScrollbar(guiGraphics);
        // The status text is clipped to the panel width minus 20 and drawn 10 pixels above the
        // panel bottom.
        guiGraphics.method_25303(
                this.field_22793,
                this.field_22793.method_27523(statusMessage == null ? "" : statusMessage, mainPanelRight - mainPanelLeft - 20),
                mainPanelLeft + 10,
                mainPanelBottom - 10,
                0xFF6BC349
        );
        // Tooltips are suppressed while the modal is open, and the modal is drawn last so it
        // covers everything else.
        if (!deleteProfileConfirmOpen) {
            BedrockUiStyle.drawTooltips(guiGraphics, this.field_22793, this.method_25396(), mouseX, mouseY);
        }
        drawDeleteProfileConfirmOverlay(guiGraphics, mouseX, mouseY);
    }

    private void renderStyledSliders(class_332 guiGraphics, int mouseX, int mouseY) {
        for (FloatSlider slider : sliders) {
            if (!slider.field_22764) {
                continue;
            }
            slider.drawStyled(guiGraphics, mouseX, mouseY);
        }
    }

    /**
     * kindButton is skipped because renderKindButtonContent draws its own icon and text. The
     * delete button is the only one drawn in the destructive style.
     */
    private void renderStyledButtons(class_332 guiGraphics, int mouseX, int mouseY) {
        for (class_339 widget : uiWidgets) {
            if (!(widget instanceof class_4185 button) || !button.field_22764 || button == kindButton) {
                continue;
            }
            boolean destructive = button == deleteProfileButton;
            drawBlacklistButtonStyle(guiGraphics, button, mouseX, mouseY, destructive);
        }
    }

    /**
     * A row counts as selected when its pool index plus the list scroll equals selectedProfile.
     * For example, row 2 with scroll 3 highlights profile 5. Done and save are the only buttons
     * drawn in the primary style.
     */
    private void drawBlacklistButtonStyle(class_332 guiGraphics, class_4185 button, int mouseX, int mouseY, boolean destructive) {
        boolean selectedProfileRow = profileRowButtons.contains(button)
                && profileRowButtons.indexOf(button) + profileListScroll == selectedProfile;
        boolean primary = button == doneButton
                || button == saveProfileButton;
        BedrockUiStyle.drawButton(
                guiGraphics,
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
     * A label that fits is returned as is. A label that does not fit is cut to leave room for
     * "..." when not hovered, and scrolls like a marquee when hovered. For example, label "abcdef"
     * becomes the cycle "abcdef   " of length 9; at tick 22 the offset is 22 % 9 = 4, giving "ef
     * abcd" before clipping.
     */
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

        String cycle = label + "   ";
        int cycleLength = cycle.length();
        if (cycleLength <= 1) {
            return this.field_22793.method_27523(label, maxTextWidth);
        }

        // Advances one character every 150 ms of wall-clock time, so the scroll speed does not
        // depend on frame rate.
        long tick = System.currentTimeMillis() / 150L;
        int offset = (int) (tick % cycleLength);
        String shifted = cycle.substring(offset) + cycle.substring(0, offset);
        String visible = this.field_22793.method_27523(shifted, maxTextWidth);
        // If the clipped window is only spaces, the plain clipped label is shown instead of an
        // empty gap.
        if (visible.isBlank()) {
            return this.field_22793.method_27523(label, maxTextWidth);
        }
        return visible;
    }

    /**
     * The window's title bar sits 34 pixels above mainPanelTop but never above y 2. The right
     * section is drawn only in wide layout, where the profile panel stands beside the editor.
     */
    private void drawWorkbenchPanels(class_332 guiGraphics) {
        BedrockUiStyle.drawWindow(guiGraphics, this.field_22793, this.field_22785.getString(), mainPanelLeft, Math.max(2, mainPanelTop - 34), mainPanelRight, mainPanelBottom);
        BedrockUiStyle.drawSection(guiGraphics, leftPanelLeft, leftPanelTop, leftPanelRight, leftPanelBottom, false);
        if (!compactLayout) {
            BedrockUiStyle.drawSection(guiGraphics, rightPanelLeft, rightPanelTop, rightPanelRight, rightPanelBottom, false);
        }
    }

    /**
     * Left empty because method_25394 already draws BedrockUiStyle's backdrop itself before the
     * panels.
     */
    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void method_52752(class_332 guiGraphics) {
    }

    /**
     * Re-resolves the item kind every tick, so swapping items while the screen is open retargets
     * the editor without a click.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        autoKindFromHeldItem();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While the modal is open, every key is consumed, so typing cannot reach the name box or
        // other widgets behind it.
        if (deleteProfileConfirmOpen) {
            if (keyCode == 256) { // ESC
                cancelDeleteProfileConfirm();
                return true;
            }
            if (keyCode == 257 || keyCode == 335) { // Enter / keypad enter
                confirmDeleteProfile();
                return true;
            }
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only left clicks inside the two modal rectangles act. Any other click, including one
        // outside the modal, is swallowed so it does not hit the hidden controls.
        if (deleteProfileConfirmOpen) {
            if (button == 0) {
                if (isMouseInside(mouseX, mouseY, deleteConfirmButtonLeft, deleteConfirmButtonTop, deleteConfirmButtonRight, deleteConfirmButtonBottom)) {
                    confirmDeleteProfile();
                    return true;
                }
                if (isMouseInside(mouseX, mouseY, deleteCancelButtonLeft, deleteCancelButtonTop, deleteCancelButtonRight, deleteCancelButtonBottom)) {
                    cancelDeleteProfileConfirm();
                    return true;
                }
            }
            return true;
        }
        // Scrollbar grabs are checked before normal widgets, in the order slider, main, then
        // profile list. Each starts a drag that method_25403 continues until release.
        if (button == 0 && activeSlider == null) {
            if (maxSliderScroll > 0 && isMouseOverSliderScrollbar(mouseX, mouseY)) {
                draggingSliderScrollbar = true;
                updateSliderScrollFromMouse(mouseY);
                return true;
            }
            if (maxScroll > 0 && isMouseOverMainScrollbar(mouseX, mouseY)) {
                draggingMainScrollbar = true;
                updateMainScrollFromMouse(mouseY);
                return true;
            }
            if (maxProfileScroll() > 0 && isMouseOverProfileScrollbar(mouseX, mouseY)) {
                draggingProfileScrollbar = true;
                updateProfileScrollFromMouse(mouseY);
                return true;
            }
        }

        // super runs first, so a FloatSlider under the cursor has already begun its relative drag
        // before it is recorded as activeSlider here.
        boolean handled = super.method_25402(mouseX, mouseY, button);
        if (button == 0) {
            activeSlider = null;
            for (FloatSlider slider : sliders) {
                if (slider.field_22764 && slider.field_22763 && slider.method_25405(mouseX, mouseY)) {
                    activeSlider = slider;
                    break;
                }
            }
            // The list click only runs when no slider took the press. It selects by y position
            // even if no row button sits there.
            if (activeSlider == null && trySelectProfileFromList(mouseX, mouseY)) {
                handled = true;
            }
            applyFocusVisibility();
            return handled;
        }
        return handled;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (deleteProfileConfirmOpen) {
            return true;
        }
        // A left release ends every scrollbar drag. Ending the slider drag restores all other
        // widgets through applyFocusVisibility.
        if (button == 0) {
            draggingMainScrollbar = false;
            draggingProfileScrollbar = false;
            draggingSliderScrollbar = false;
        }
        boolean handled = super.method_25406(mouseX, mouseY, button);
        if (button == 0 && activeSlider != null) {
            activeSlider = null;
            applyFocusVisibility();
        }
        return handled;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (deleteProfileConfirmOpen) {
            return true;
        }
        // An active scrollbar drag takes every drag event, so moving over a slider while dragging
        // a scrollbar does not change that slider.
        if (button == 0) {
            if (draggingSliderScrollbar) {
                updateSliderScrollFromMouse(mouseY);
                return true;
            }
            if (draggingMainScrollbar) {
                updateMainScrollFromMouse(mouseY);
                return true;
            }
            if (draggingProfileScrollbar) {
                updateProfileScrollFromMouse(mouseY);
                return true;
            }
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Wheel input is tried in order: profile list, then slider viewport, then whole window. The
     * list and slider views move one row per event whatever the amount. For example,
     * profileListScroll 2 with verticalAmount +1 becomes 1. The window scroll moves 24 pixels per
     * unit.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (deleteProfileConfirmOpen) {
            return true;
        }
        if (activeSlider == null && verticalAmount != 0.0D && isMouseOverProfileList(mouseX, mouseY)) {
            int visible = visibleProfileRows();
            int maxListScroll = Math.max(0, profiles.size() - visible);
            if (maxListScroll > 0) {
                profileListScroll = class_3532.method_15340(profileListScroll - (int) Math.signum(verticalAmount), 0, maxListScroll);
                updateProfileRowButtons();
                return true;
            }
        }
        if (activeSlider == null && (!compactLayout || !profilesPage) && maxSliderScroll > 0 && verticalAmount != 0.0D
                && isMouseInside(mouseX, mouseY, sliderViewportLeft, sliderViewportTop, sliderViewportRight, sliderViewportBottom)) {
            sliderScrollOffset = class_3532.method_15340(sliderScrollOffset - (int) Math.signum(verticalAmount), 0, maxSliderScroll);
            layoutWidgets();
            return true;
        }
        if (activeSlider == null && maxScroll > 0 && verticalAmount != 0.0D) {
            scrollOffset = class_3532.method_15340(scrollOffset - (int) Math.round(verticalAmount * 24), 0, maxScroll);
            layoutWidgets();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Carry tuning ids from PunchyPuppiesCompat take precedence over stacks, and each path
     * switches to the other hand when the selected one has nothing. An unresolved carry kind
     * becomes INGREDIENT. Either path leaves the fishing-line target when it no longer applies,
     * and the sliders reload only when the kind changes, so a steady hold does not reset slider
     * positions every tick.
     */
    private void autoKindFromHeldItem() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return;
        }

        class_2960 carryId = selectedCarryTuningId();
        if (carryId == null) {
            class_2960 otherCarryId = carryTuningIdForHand(!leftHand);
            if (otherCarryId != null) {
                leftHand = !leftHand;
                carryId = otherCarryId;
            }
        }
        if (carryId != null) {
            VanillaFirstPersonItemLayer.ToolKind resolved = ToolTuning.resolveSpecificKind(carryId);
            if (resolved == null) {
                resolved = VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
            }
            if (isFishingLineEditor()) {
                editorTarget = EditorTarget.ITEM;
                normalizeScopeForTarget();
            }
            if (resolved != selectedKind) {
                selectedKind = resolved;
                refreshHeaderButtons();
                loadFromCurrentProfile();
            } else {
                refreshHeaderButtons();
            }
            return;
        }

        // leftHand picks class_1268.field_5810 and otherwise class_1268.field_5808, the same
        // choice carryTuningIdForHand makes.
        class_1799 stack = mc.field_1724.method_5998(leftHand ? class_1268.field_5810 : class_1268.field_5808);
        if (stack == null || stack.method_7960()) {
            class_1799 other = oppositeHandStack(mc);
            if (other != null && !other.method_7960()) {
                leftHand = !leftHand;
                stack = other;
            }
        }
        if (stack == null || stack.method_7960()) {
            refreshHeaderButtons();
            return;
        }
        VanillaFirstPersonItemLayer.ToolKind resolved = resolveTuningKind(stack);
        // Holding anything other than a rod pulls the editor back to ITEM, because a fishing-line
        // profile only exists for a rod in the selected hand.
        if (isFishingLineEditor() && !isFishingRodStack(stack)) {
            editorTarget = EditorTarget.ITEM;
            normalizeScopeForTarget();
            loadFromCurrentProfile();
        }
        if (resolved != selectedKind) {
            selectedKind = resolved;
            refreshHeaderButtons();
            loadFromCurrentProfile();
        } else {
            refreshHeaderButtons();
        }
    }

    /**
     * Precedence is fishing-line mode, then empty-hand arm editing, then the held id. Carry ids
     * get a "carry: " prefix so they are not mistaken for item ids.
     */
    private String currentHeldItemString() {
        if (isFishingLineEditor()) {
            return "fishing line proxy: rod";
        }
        if (isArmSpecificEmptyHandTarget()) {
            return class_2561.method_43471("punchy.tuning.selection.empty_hand").getString();
        }
        class_2960 id = heldItemId();
        if (id == null) {
            return class_2561.method_43471("punchy.tuning.selection.none_item").getString();
        }
        return PunchyPuppiesCompat.isCarryTuningId(id) ? "carry: " + id : id.toString();
    }

    /**
     * Never returns null. With no client, no player, or a null stack, it returns
     * class_1799.field_8037, so callers can test method_7960 without a null check.
     */
    private class_1799 heldItemStack() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return class_1799.field_8037;
        }
        class_1799 stack = selectedHandStack(mc);
        return stack == null ? class_1799.field_8037 : stack;
    }

    private class_1799 selectedHandStack(class_310 mc) {
        if (mc == null || mc.field_1724 == null) {
            return class_1799.field_8037;
        }
        return leftHand ? mc.field_1724.method_6079() : mc.field_1724.method_6047();
    }

    private class_1799 oppositeHandStack(class_310 mc) {
        if (mc == null || mc.field_1724 == null) {
            return class_1799.field_8037;
        }
        return leftHand ? mc.field_1724.method_6047() : mc.field_1724.method_6079();
    }

    /**
     * Spear stacks are caught by SpearStateMachine before ToolKindResolver, which also receives
     * the current selectedKind.
     */
    private VanillaFirstPersonItemLayer.ToolKind resolveTuningKind(class_1799 stack) {
        if (SpearStateMachine.isSpearStack(stack)) {
            return VanillaFirstPersonItemLayer.ToolKind.SPEAR;
        }
        return ToolKindResolver.resolveItemKind(stack, selectedKind);
    }

    /**
     * Every slider shares one callback that writes the whole current profile. Skipping it while
     * syncing is what keeps loadFromCurrentProfile and the reset methods from writing half-loaded
     * values.
     */
    private FloatSlider addSlider(int x, int y, int width, int height, String key, float min, float max) {
        FloatSlider slider = new FloatSlider(x, y, width, height, key, min, max, v -> {
            if (syncing) {
                return;
            }
            applyToCurrentProfile();
        });
        sliders.add(slider);
        addUiWidget(slider);
        return slider;
    }

    /**
     * Ranges are set before values so setFloat clamps against the target's real range. Arm values
     * are shown as deltas from armEditorBaseProfile. For example, base offX 0.1 and stored 0.35
     * show as 0.25, and applyToCurrentProfile adds the base back. When no profile exists, the
     * sliders keep their old values but are made inactive.
     */
    private void loadFromCurrentProfile() {
        configureSliderRangesForCurrentTarget();
        ToolTuning.Profile itemProfile = isItemEditor() ? getCurrentProfile() : null;
        ArmToolTuning.Profile armProfile = isArmEditor() ? getCurrentArmProfile() : null;
        FishingLineProxyTuning.Profile fishingLineProfile = isFishingLineEditor() ? getCurrentFishingLineProfile() : null;
        boolean has = itemProfile != null || armProfile != null || fishingLineProfile != null;
        boolean hideArmGlobalRotation = shouldHideArmGlobalRotationControls();
        syncing = true;
        if (itemProfile != null) {
            offX.setFloat(itemProfile.offX);
            offY.setFloat(itemProfile.offY);
            offZ.setFloat(itemProfile.offZ);
            rotX.setFloat(itemProfile.rotX);
            rotY.setFloat(itemProfile.rotY);
            rotZ.setFloat(itemProfile.rotZ);
            scale.setFloat(itemProfile.scale);
            pivotX.setFloat(itemProfile.pivotX);
            pivotY.setFloat(itemProfile.pivotY);
            pivotZ.setFloat(itemProfile.pivotZ);
        } else if (armProfile != null) {
            ArmToolTuning.Profile base = armEditorBaseProfile();
            offX.setFloat(armProfile.offX - base.offX);
            offY.setFloat(armProfile.offY - base.offY);
            offZ.setFloat(armProfile.offZ - base.offZ);
            rotX.setFloat(armProfile.rotX - base.rotX);
            rotY.setFloat(armProfile.rotY - base.rotY);
            rotZ.setFloat(armProfile.rotZ - base.rotZ);
            scale.setFloat(armProfile.scale);
            pivotX.setFloat(0.0f);
            pivotY.setFloat(0.0f);
            pivotZ.setFloat(0.0f);
        } else if (fishingLineProfile != null) {
            offX.setFloat(fishingLineProfile.offX);
            offY.setFloat(fishingLineProfile.offY);
            offZ.setFloat(fishingLineProfile.offZ);
            rotX.setFloat(fishingLineProfile.rotX);
            rotY.setFloat(fishingLineProfile.rotY);
            rotZ.setFloat(fishingLineProfile.rotZ);
            scale.setFloat(fishingLineProfile.scale);
            pivotX.setFloat(0.0f);
            pivotY.setFloat(0.0f);
            pivotZ.setFloat(0.0f);
        }
        syncing = false;
        for (FloatSlider slider : sliders) {
            slider.field_22763 = has;
        }
        // In the arm editor the pivot rows are always hidden, and the rotation rows are hidden in
        // GLOBAL scope. A drag in progress on a newly hidden row is dropped so input cannot keep
        // editing a control that is no longer shown.
        if (isArmEditor()) {
            rotX.field_22763 = !hideArmGlobalRotation && has;
            rotY.field_22763 = !hideArmGlobalRotation && has;
            rotZ.field_22763 = !hideArmGlobalRotation && has;
            rotX.field_22764 = !hideArmGlobalRotation;
            rotY.field_22764 = !hideArmGlobalRotation;
            rotZ.field_22764 = !hideArmGlobalRotation;
            pivotX.field_22763 = false;
            pivotY.field_22763 = false;
            pivotZ.field_22763 = false;
            pivotX.field_22764 = false;
            pivotY.field_22764 = false;
            pivotZ.field_22764 = false;
            if (activeSlider != null && (activeSlider.isPivotSlider() || (hideArmGlobalRotation && activeSlider.isRotationSlider()))) {
                activeSlider = null;
            }
        } else if (isFishingLineEditor()) {
            pivotX.field_22763 = false;
            pivotY.field_22763 = false;
            pivotZ.field_22763 = false;
            pivotX.field_22764 = false;
            pivotY.field_22764 = false;
            pivotZ.field_22764 = false;
            if (activeSlider != null && activeSlider.isPivotSlider()) {
                activeSlider = null;
            }
        }
    }

    /**
     * The fishing-line proxy gets much wider offset, rotation and scale ranges than items and
     * arms. setRange keeps each slider's real value where it fits the new range and clamps it
     * where it does not.
     */
    private void configureSliderRangesForCurrentTarget() {
        if (isFishingLineEditor()) {
            offX.setRange(-32.0f, 32.0f);
            offY.setRange(-32.0f, 32.0f);
            offZ.setRange(-32.0f, 32.0f);
            rotX.setRange(-720.0f, 720.0f);
            rotY.setRange(-720.0f, 720.0f);
            rotZ.setRange(-720.0f, 720.0f);
            scale.setRange(0.01f, 10.0f);
            pivotX.setRange(-1.0f, 1.0f);
            pivotY.setRange(-1.0f, 1.0f);
            pivotZ.setRange(-1.0f, 1.0f);
            return;
        }

        offX.setRange(-2.0f, 2.0f);
        offY.setRange(-2.0f, 2.0f);
        offZ.setRange(-2.0f, 2.0f);
        rotX.setRange(-180.0f, 180.0f);
        rotY.setRange(-180.0f, 180.0f);
        rotZ.setRange(-180.0f, 180.0f);
        scale.setRange(0.1f, 3.0f);
        pivotX.setRange(-1.0f, 1.0f);
        pivotY.setRange(-1.0f, 1.0f);
        pivotZ.setRange(-1.0f, 1.0f);
    }

    /**
     * GLOBAL needs nothing held. SPECIFIC uses the carry id if present, then the held stack, and
     * yields null for an empty hand, which makes the callers disable the sliders or show a hint.
     */
    private ToolTuning.Profile getCurrentProfile() {
        boolean targetLeftArm = selectedHandTargetsLeftArm();
        return switch (scope) {
            case GLOBAL -> ToolTuning.getGlobal(targetLeftArm);
            case SPECIFIC -> {
                class_2960 carryId = selectedCarryTuningId();
                if (carryId != null) {
                    yield ToolTuning.getSpecificProfile(carryId, selectedKind, targetLeftArm);
                }
                class_1799 held = heldItemStack();
                yield held == null || held.method_7960() ? null : ToolTuning.getSpecificProfile(held, selectedKind, targetLeftArm);
            }
        };
    }

    /**
     * Reads all sliders back into the current profile object, then hands it to the owning tuning
     * class. The fishing line writes seven values and applies them per arm. The arm adds the base
     * back to each delta and commits by scope, with an empty hand in SPECIFIC scope committed
     * under the EMPTY_HAND kind.
     */
    private void applyToCurrentProfile() {
        if (isFishingLineEditor()) {
            FishingLineProxyTuning.Profile profile = getCurrentFishingLineProfile();
            if (profile == null) {
                statusMessage = "Hold a fishing rod to edit fishing line proxy";
                return;
            }

            profile.offX = offX.getFloat();
            profile.offY = offY.getFloat();
            profile.offZ = offZ.getFloat();
            profile.rotX = rotX.getFloat();
            profile.rotY = rotY.getFloat();
            profile.rotZ = rotZ.getFloat();
            profile.scale = scale.getFloat();

            FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, selectedHandTargetsLeftArm(), profile);
            hasUnsavedProfileChanges = true;
            return;
        }

        if (isArmEditor()) {
            ArmToolTuning.Profile profile = getCurrentArmProfile();
            if (profile == null) {
                statusMessage = class_2561.method_43471("punchy.tuning.toast.hold_item_edit_specific").getString();
                return;
            }

            ArmToolTuning.Profile base = armEditorBaseProfile();
            profile.offX = base.offX + offX.getFloat();
            profile.offY = base.offY + offY.getFloat();
            profile.offZ = base.offZ + offZ.getFloat();
            profile.rotX = base.rotX + rotX.getFloat();
            profile.rotY = base.rotY + rotY.getFloat();
            profile.rotZ = base.rotZ + rotZ.getFloat();
            profile.scale = scale.getFloat();

            currentArmKind();
            boolean targetLeftArm = selectedHandTargetsLeftArm();

            switch (scope) {
                case GLOBAL -> {
                    ArmToolTuning.commitGlobal(targetLeftArm);
                }
                case SPECIFIC -> {
                    class_2960 id = heldItemId();
                    if (id == null) {
                        ArmToolTuning.commitKind(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND, targetLeftArm);
                    } else {
                        ArmToolTuning.commitSpecific(id, targetLeftArm);
                    }
                }
            }
            hasUnsavedProfileChanges = true;
            return;
        }

        // Item profiles also carry pivots, and recomputeRadians runs after the rotation fields
        // change and before the profile is committed.
        ToolTuning.Profile profile = getCurrentProfile();
        if (profile == null) {
            statusMessage = class_2561.method_43471("punchy.tuning.toast.hold_item_edit_specific").getString();
            return;
        }

        profile.offX = offX.getFloat();
        profile.offY = offY.getFloat();
        profile.offZ = offZ.getFloat();
        profile.rotX = rotX.getFloat();
        profile.rotY = rotY.getFloat();
        profile.rotZ = rotZ.getFloat();
        profile.scale = scale.getFloat();
        profile.pivotX = pivotX.getFloat();
        profile.pivotY = pivotY.getFloat();
        profile.pivotZ = pivotZ.getFloat();
        profile.recomputeRadians();

        boolean targetLeftArm = selectedHandTargetsLeftArm();
        switch (scope) {
            case GLOBAL -> {
                ToolTuning.commitGlobal(targetLeftArm);
            }
            // SPECIFIC re-applies the right and left profiles for the id together, along with the
            // stack's custom model data and renamed key when the id is not a carry id. With no id
            // it returns before marking changes unsaved.
            case SPECIFIC -> {
                class_2960 id = heldItemId();
                if (id == null) {
                    return;
                }

                class_1799 held = heldItemStack();
                Integer cmd = null;
                String renamed = null;
                boolean carryTuning = PunchyPuppiesCompat.isCarryTuningId(id);
                if (!carryTuning && held != null && !held.method_7960()) {
                    cmd = ToolTuning.resolveCustomModelDataForDebug(held);
                    renamed = ToolTuning.resolveStackRenamedKeyForDebug(held);
                }

                ToolTuning.Profile right = !carryTuning && held != null && !held.method_7960()
                        ? ToolTuning.getSpecificProfile(held, selectedKind, false)
                        : ToolTuning.getSpecificProfile(id, selectedKind, false);
                ToolTuning.Profile left = !carryTuning && held != null && !held.method_7960()
                        ? ToolTuning.getSpecificProfile(held, selectedKind, true)
                        : ToolTuning.getSpecificProfile(id, selectedKind, true);

                ToolTuning.applySpecific(
                        id,
                        cmd,
                        selectedKind,
                        renamed,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        right,
                        left
                );
            }
        }
        hasUnsavedProfileChanges = true;
    }

    /**
     * The fishing line is reset by its own tuning class. Arms and items set the sliders to zero
     * offset and rotation under syncing, then write once through applyToCurrentProfile. The arm
     * scale goes back to the base scale; the item scale and pivots go back to 1 and 0.
     */
    private void resetCurrentProfile() {
        if (isFishingLineEditor()) {
            FishingLineProxyTuning.reset(FishingLineProxyTuning.Kind.ROD, selectedHandTargetsLeftArm());
            loadFromCurrentProfile();
            hasUnsavedProfileChanges = true;
            statusMessage = class_2561.method_43471("punchy.tuning.ui.status.current_reset").getString();
            return;
        }

        if (isArmEditor()) {
            ArmToolTuning.Profile profile = getCurrentArmProfile();
            if (profile == null) {
                return;
            }
            syncing = true;
            offX.setFloat(0.0f);
            offY.setFloat(0.0f);
            offZ.setFloat(0.0f);
            rotX.setFloat(0.0f);
            rotY.setFloat(0.0f);
            rotZ.setFloat(0.0f);
            scale.setFloat(armEditorBaseProfile().scale);
            syncing = false;
            applyToCurrentProfile();
            statusMessage = class_2561.method_43471("punchy.tuning.ui.status.current_reset").getString();
            return;
        }

        ToolTuning.Profile profile = getCurrentProfile();
        if (profile == null) {
            return;
        }

        syncing = true;
        offX.setFloat(0.0f);
        offY.setFloat(0.0f);
        offZ.setFloat(0.0f);
        rotX.setFloat(0.0f);
        rotY.setFloat(0.0f);
        rotZ.setFloat(0.0f);
        scale.setFloat(1.0f);
        pivotX.setFloat(0.0f);
        pivotY.setFloat(0.0f);
        pivotZ.setFloat(0.0f);
        syncing = false;

        applyToCurrentProfile();
        statusMessage = class_2561.method_43471("punchy.tuning.ui.status.current_reset").getString();
    }

    /**
     * Writes a mirrored copy of the current side to the other arm and leaves the current side as
     * is. For specific items both sides must be passed to applySpecific, so the untouched side is
     * read back from its stored profile.
     */
    private void mirrorToOtherHand() {
        if (isFishingLineEditor()) {
            FishingLineProxyTuning.Profile src = getCurrentFishingLineProfile();
            if (src == null) {
                return;
            }
            FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, !selectedHandTargetsLeftArm(), FishingLineProxyTuning.mirror(src));
            hasUnsavedProfileChanges = true;
            statusMessage = class_2561.method_43471("punchy.tuning.ui.status.mirrored").getString();
            return;
        }

        if (isArmEditor()) {
            ArmToolTuning.Profile src = getCurrentArmProfile();
            if (src == null) {
                return;
            }
            ArmToolTuning.Profile mirrored = src.mirror();
            boolean other = !selectedHandTargetsLeftArm();
            VanillaFirstPersonItemLayer.ToolKind armKind = currentArmKind();
            switch (scope) {
                case GLOBAL -> {
                    ArmToolTuning.applyGlobal(other, mirrored);
                    ArmToolTuning.commitGlobal(other);
                }
                case SPECIFIC -> {
                    class_2960 id = heldItemId();
                    if (id == null) {
                        ArmToolTuning.apply(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND, other, mirrored);
                        ArmToolTuning.commitKind(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND, other);
                    } else {
                        ArmToolTuning.Profile right = other
                                ? ArmToolTuning.getSpecificProfile(id, armKind, false)
                                : mirrored;
                        ArmToolTuning.Profile left = other
                                ? mirrored
                                : ArmToolTuning.getSpecificProfile(id, armKind, true);
                        ArmToolTuning.applySpecific(id, armKind, right, left);
                    }
                }
            }
            hasUnsavedProfileChanges = true;
            statusMessage = class_2561.method_43471("punchy.tuning.ui.status.mirrored").getString();
            return;
        }

        ToolTuning.Profile src = getCurrentProfile();
        if (src == null) {
            return;
        }
        ToolTuning.Profile mirrored = src.mirror();
        boolean other = !selectedHandTargetsLeftArm();
        switch (scope) {
            case GLOBAL -> {
                ToolTuning.applyGlobal(other, mirrored);
                ToolTuning.commitGlobal(other);
            }
            case SPECIFIC -> {
                class_2960 id = heldItemId();
                if (id == null) {
                    return;
                }
                class_1799 held = heldItemStack();
                Integer cmd = null;
                String renamed = null;
                boolean carryTuning = PunchyPuppiesCompat.isCarryTuningId(id);
                if (!carryTuning && held != null && !held.method_7960()) {
                    cmd = ToolTuning.resolveCustomModelDataForDebug(held);
                    renamed = ToolTuning.resolveStackRenamedKeyForDebug(held);
                }
                ToolTuning.Profile right = other
                        ? (!carryTuning && held != null && !held.method_7960()
                        ? ToolTuning.getSpecificProfile(held, selectedKind, false)
                        : ToolTuning.getSpecificProfile(id, selectedKind, false))
                        : mirrored;
                ToolTuning.Profile left = other
                        ? mirrored
                        : (!carryTuning && held != null && !held.method_7960()
                        ? ToolTuning.getSpecificProfile(held, selectedKind, true)
                        : ToolTuning.getSpecificProfile(id, selectedKind, true));
                ToolTuning.applySpecific(
                        id,
                        cmd,
                        selectedKind,
                        renamed,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        right,
                        left
                );
            }
        }
        hasUnsavedProfileChanges = true;
        statusMessage = class_2561.method_43471("punchy.tuning.ui.status.mirrored").getString();
    }

    private class_2561 scopeLabel() {
        return class_2561.method_43471(scope.key);
    }

    private class_2561 handLabel() {
        return leftHand ? class_2561.method_43471("punchy.tuning.ui.hand.off") : class_2561.method_43471("punchy.tuning.ui.hand.main");
    }

    /**
     * Fishing-line mode uses a literal string; the other modes use the translated template filled
     * with currentHeldItemString.
     */
    private class_2561 kindLabel() {
        if (isFishingLineEditor()) {
            return class_2561.method_43470("Editing fishing line proxy: rod");
        }
        return class_2561.method_43469("punchy.tuning.ui.editing_item", currentHeldItemString());
    }

    /**
     * The icon is vertically centred at x+5, with text starting 22 pixels after it, or at x+4 when
     * the hand is empty. The text is clipped to the button's right edge minus 4, with at least 8
     * pixels. The divider above the sliders is drawn only when it lies below this button.
     */
    private void renderKindButtonContent(class_332 guiGraphics) {
        if (kindButton == null || !kindButton.field_22764) {
            return;
        }

        int x = kindButton.method_46426();
        int y = kindButton.method_46427();
        int height = kindButton.method_25364();
        class_1799 stack = heldItemStack();
        int textX = x + 4;
        String label = class_2561.method_43471("punchy.tuning.selection.none_item").getString();

        if (stack != null && !stack.method_7960()) {
            int iconX = x + 5;
            int iconY = y + Math.max(0, (height - 16) / 2);
            renderItemIcon(guiGraphics, stack, iconX, iconY);
            textX = iconX + 22;
            label = stack.method_7964().getString();
        }

        String clipped = this.field_22793.method_27523(label, Math.max(8, x + kindButton.method_25368() - textX - 4));
        // 9 is the font line height
        guiGraphics.method_51433(this.field_22793, clipped, textX, y + Math.max(0, (height - 9) / 2), 0xFFFFFFFF, false);

        int dividerY = sliderViewportTop - 3;
        if (dividerY >= y + height + 1) {
            guiGraphics.method_25294(leftPanelLeft + 4, dividerY, leftPanelRight - 4, dividerY + 1, 0xFF5D5E60);
        }
    }

    private void renderItemIcon(class_332 guiGraphics, class_1799 stack, int x, int y) {
        if (stack == null || stack.method_7960() || guiGraphics == null) {
            return;
        }
        guiGraphics.method_51427(stack, x, y);
    }

    private class_2561 targetLabel() {
        return switch (editorTarget) {
            case ITEM -> class_2561.method_43471("punchy.tuning.ui.editor.item");
            case ARM -> class_2561.method_43471("punchy.tuning.ui.editor.arm");
            case FISHING_LINE -> class_2561.method_43470("Line");
        };
    }

    /**
     * A carry tuning id takes precedence. Otherwise the id comes from the selected hand's item
     * through class_7923.field_41178. It returns null when nothing usable is held, and callers
     * treat that as the empty-hand case.
     */
    private class_2960 heldItemId() {
        class_2960 carryId = selectedCarryTuningId();
        if (carryId != null) {
            return carryId;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return null;
        }
        class_1799 stack = selectedHandStack(mc);
        if (stack != null && !stack.method_7960()) {
            return class_7923.field_41178.method_10221(stack.method_7909());
        }
        return null;
    }

    private class_2960 selectedCarryTuningId() {
        return carryTuningIdForHand(leftHand);
    }

    private class_2960 carryTuningIdForHand(boolean offHand) {
        return PunchyPuppiesCompat.getCarryTuningId(offHand ? class_1268.field_5810 : class_1268.field_5808);
    }

    /**
     * The list scroll is clamped first, and an empty list clears the selection and the name box. A
     * missing or out-of-range selection, or any call with clampSelection, picks the active
     * profile's index. With clampSelection and no active profile the result is -1. Without
     * clampSelection, a missing selection with no active profile becomes 0 and an out-of-range one
     * is clamped to the last entry.
     */
    private void refreshProfiles(boolean clampSelection) {
        profiles = TuningProfileManager.listProfiles();
        profileListScroll = class_3532.method_15340(profileListScroll, 0, Math.max(0, profiles.size() - visibleProfileRows()));
        if (profiles.isEmpty()) {
            selectedProfile = -1;
            if (profileNameBox != null) {
                profileNameBox.method_1852("");
            }
            updateProfileRowButtons();
            return;
        }
        if (selectedProfile < 0 || selectedProfile >= profiles.size() || clampSelection) {
            String active = TuningProfileManager.getActiveProfileName();
            if (active != null) {
                int activeIndex = profiles.indexOf(active);
                if (activeIndex >= 0) {
                    selectedProfile = activeIndex;
                }
            } else if (clampSelection) {
                selectedProfile = -1;
            }

            if (selectedProfile < 0) {
                selectedProfile = clampSelection ? -1 : 0;
            } else {
                selectedProfile = class_3532.method_15340(selectedProfile, 0, profiles.size() - 1);
            }
        }
        // Scrolls so the chosen row is on screen, then copies its name into the name box, which
        // overwrites any text typed there.
        ensureSelectedVisibleInProfileList();
        String selected = selectedProfileName();
        if (profileNameBox != null) {
            if (selected != null && !selected.isBlank()) {
                profileNameBox.method_1852(selected);
            } else {
                profileNameBox.method_1852("");
            }
        }
        updateProfileRowButtons();
    }

    private String selectedProfileName() {
        if (selectedProfile >= 0 && selectedProfile < profiles.size()) {
            return profiles.get(selectedProfile);
        }
        return null;
    }

    /**
     * Each button is null-checked because this can run before method_25426 has created them. The
     * scope button is enabled only for the arm target.
     */
    private void refreshHeaderButtons() {
        if (scopeButton != null) {
            scopeButton.method_25355(scopeLabel());
            scopeButton.field_22763 = isArmEditor();
        }
        if (handButton != null) {
            handButton.method_25355(handLabel());
        }
        if (targetButton != null) {
            targetButton.method_25355(targetLabel());
        }
        if (kindButton != null) {
            kindButton.method_25355(kindButtonLabel());
            kindButton.field_22763 = false;
        }
    }

    /**
     * The text budget is the button width minus 34, with at least 40 pixels. The four leading
     * spaces shift the text right. For example, a 160 pixel button leaves 126 pixels.
     */
    private class_2561 kindButtonLabel() {
        String fullText = kindLabel().getString();
        int width = kindButton != null ? kindButton.method_25368() : 160;
        int availableWidth = Math.max(40, width - 34);
        String renderText = this.field_22793.method_27523(fullText, availableWidth);
        return class_2561.method_43470("    " + renderText);
    }

    /**
     * Combines the editor base, hand and scope in lower case. For example, an empty hand in the
     * arm editor's off hand gives empty_hand_off_specific, and an empty hand in the item editor
     * gives tuning_main_specific.
     */
    private String defaultProfileName() {
        class_2960 id = heldItemId();
        String base = isFishingLineEditor() ? "fishing_line_proxy"
                : isArmSpecificEmptyHandTarget() ? "empty_hand"
                : id == null ? "tuning" : id.method_12832();
        String hand = leftHand ? "off" : "main";
        String sc = scope.name().toLowerCase(Locale.ROOT);
        return base + "_" + hand + "_" + sc;
    }

    /**
     * Works from a window at most 720 by 350 pixels, centred on screen. For example, on an 854 by
     * 480 screen: totalWidth 720, windowTop 65, left 67, not compact, innerWidth 700, rightWidth
     * 200, leftWidth 488, rightX 577, top 105 and footerY 383.
     */
    private void layoutWidgets() {
        if (scopeButton == null) {
            return;
        }

        int totalWidth = Math.min(720, this.field_22789 - 12);
        int windowHeight = Math.min(350, this.field_22790 - 12);
        int windowTop = (this.field_22790 - windowHeight) / 2;
        int left = (this.field_22789 - totalWidth) / 2;
        mainPanelLeft = left;
        mainPanelRight = left + totalWidth;
        mainPanelTop = windowTop + 34;
        int top = windowTop + 40;
        mainPanelBottom = windowTop + windowHeight;
        int leftX = left + 10;
        int innerWidth = totalWidth - 20;
        compactLayout = totalWidth < 640;

        int rightWidth = compactLayout ? innerWidth : 200;
        int leftWidth = compactLayout ? innerWidth : (innerWidth - rightWidth - 12);
        int rightX = compactLayout ? leftX : (leftX + leftWidth + 12);

        int footerY = mainPanelBottom - 32;

        maxScroll = 0;
        scrollOffset = 0;

        containerLeft = leftX;
        containerRight = mainPanelRight - 10;

        int headerWidth = leftWidth - 16;
        // The three header buttons split the header with 6 pixel gaps, and the target button takes
        // the remainder. For example, headerWidth 472 gives third = 460 / 3 = 153 and a 160 pixel
        // last button.
        int third = (headerWidth - 12) / 3;
        place(scopeButton, leftX + 8, top, third);
        place(handButton, leftX + 8 + third + 6, top, third);
        place(targetButton, leftX + 8 + ((third + 6) * 2), top, headerWidth - ((third + 6) * 2));
        place(kindButton, leftX + 8, top + 24, headerWidth);

        int actionY = footerY - 48;
        int sliderTop = top + 48;
        // Fits as many 36 pixel rows as the space between the sliders and the action buttons
        // allows, between 1 and 6. For example, actionY 335 and sliderTop 153 give (329 − 153 + 2)
        // / 36 = 4 rows.
        visibleSliderCount = Math.max(1, Math.min(MAX_VISIBLE_SLIDERS, ((actionY - 6) - sliderTop + 2) / SLIDER_STEP));
        layoutSliderViewport(leftX, sliderTop, leftWidth);

        int half = (leftWidth - 6) / 2;
        place(resetButton, leftX, actionY, half);
        place(resetCurrentButton, leftX + half + 6, actionY, leftWidth - half - 6);
        place(mirrorButton, leftX, actionY + 24, half);
        place(reloadTuningButton, leftX + half + 6, actionY + 24, leftWidth - half - 6);

        profileListX = rightX;
        profileListY = top;
        profileListW = rightWidth;
        // From 1 to 6 rows of 14 pixels, plus 8 pixels of padding. For example, (383 − 105 − 112)
        // / 14 = 11 is capped to 6, making profileListH 92.
        int listRows = Math.max(1, Math.min(6, (footerY - top - 112) / 14));
        profileListH = (listRows * 14) + 8;
        layoutProfileRowButtons();

        int profileY = top + profileListH + 6;
        place(profileNameBox, rightX, profileY, rightWidth);

        int profileHalf = (rightWidth - 6) / 2;
        place(saveProfileButton, rightX, profileY + 24, profileHalf);
        place(loadProfileButton, rightX + profileHalf + 6, profileY + 24, rightWidth - profileHalf - 6);
        place(deleteProfileButton, rightX, profileY + 48, rightWidth);
        place(importProfileButton, rightX, profileY + 72, rightWidth);
        // Compact layout puts the page switch and Done side by side under the editor. Wide layout
        // puts Done alone under the profile column.
        if (compactLayout) {
            place(pageButton, leftX, footerY, half);
            place(doneButton, leftX + half + 6, footerY, leftWidth - half - 6);
        } else {
            place(doneButton, rightX, footerY, rightWidth);
        }
        pageButton.method_25355(class_2561.method_43471(profilesPage ? "punchy.tuning.ui.editor_tab" : "punchy.tuning.ui.profiles"));
        profilesTitleX = leftX;
        profilesTitleY = top;

        leftPanelLeft = leftX - 4;
        leftPanelRight = leftX + leftWidth + 4;
        leftPanelTop = top - 4;
        leftPanelBottom = footerY - 4;
        rightPanelLeft = rightX - 4;
        rightPanelRight = rightX + rightWidth + 4;
        rightPanelTop = top - 4;
        rightPanelBottom = footerY - 4;

        updateProfileScrollbarRects();

        // Recomputed here because its text budget depends on the width set by place just above.
        kindButton.method_25355(kindButtonLabel());
        applyFocusVisibility();
        recalcDeleteConfirmLayout();
    }

    /**
     * Gives the on-screen slider order for the current mode: 10 rows for items, 7 for the fishing
     * line or a specific arm, and 4 for a global arm, which drops rotation.
     */
    private List<FloatSlider> visibleTuningSliders() {
        List<FloatSlider> visible = new ArrayList<>();
        visible.add(offX);
        visible.add(offY);
        visible.add(offZ);
        if (!shouldHideArmGlobalRotationControls()) {
            visible.add(rotX);
            visible.add(rotY);
            visible.add(rotZ);
        }
        visible.add(scale);
        if (!isArmEditor() && !isFishingLineEditor()) {
            visible.add(pivotX);
            visible.add(pivotY);
            visible.add(pivotZ);
        }
        return visible;
    }

    /**
     * Hides and disables every slider, then positions each listed one at its scrolled row and
     * flags only the rows inside the window. Rows outside it still get off-view coordinates. When
     * scrolling is needed, sliders narrow by 14 pixels to make room for the scrollbar. For
     * example, 10 rows with 4 shown give maxSliderScroll 6.
     */
    private int layoutSliderViewport(int x, int top, int width) {
        List<FloatSlider> visible = visibleTuningSliders();
        int shown = Math.min(visibleSliderCount, visible.size());
        maxSliderScroll = Math.max(0, visible.size() - shown);
        sliderScrollOffset = class_3532.method_15340(sliderScrollOffset, 0, maxSliderScroll);

        sliderViewportLeft = x;
        sliderViewportRight = x + width;
        sliderViewportTop = top - scrollOffset;
        sliderViewportBottom = sliderViewportTop + (shown * SLIDER_STEP) - 2;

        int sliderWidth = width - (maxSliderScroll > 0 ? SLIDER_SCROLLBAR_WIDTH + 4 : 0);
        for (FloatSlider slider : sliders) {
            slider.field_22764 = false;
            slider.field_22763 = false;
        }

        for (int index = 0; index < visible.size(); index++) {
            FloatSlider slider = visible.get(index);
            int y = top + ((index - sliderScrollOffset) * SLIDER_STEP) - scrollOffset;
            slider.method_46421(x);
            slider.method_46419(y);
            slider.method_25358(sliderWidth);
            boolean inViewport = index >= sliderScrollOffset && index < sliderScrollOffset + shown;
            slider.field_22764 = inViewport;
        }
        return top + (shown * SLIDER_STEP);
    }

    /**
     * Draws only the list background and the empty-list text. The profile names themselves are
     * drawn as the profileRowButtons labels.
     */
    private void renderProfileList(class_332 guiGraphics) {
        if ((compactLayout && !profilesPage) || profileListW <= 0 || profileListH <= 0) {
            return;
        }

        int x0 = profileListX;
        int y0 = profileListY;
        int x1 = profileListX + profileListW;
        int y1 = profileListY + profileListH;

        BedrockUiStyle.drawListWell(guiGraphics, x0, y0, x1, y1);

        if (profiles.isEmpty()) {
            guiGraphics.method_27535(this.field_22793, class_2561.method_43471("punchy.tuning.selection.none_item"), x0 + 6, y0 + 6, 0xFFC6C6C6);
            return;
        }
    }

    /**
     * The thumb height is the share of screen height over screen height plus maxScroll, with at
     * least 10 pixels. Its offset scales linearly with scrollOffset / maxScroll along the
     * remaining track.
     */
    private void renderMainScrollbar(class_332 guiGraphics) {
        if (maxScroll <= 0) {
            return;
        }

        int barW = 8;
        int trackH = Math.max(1, mainScrollBottom - mainScrollTop);
        int viewH = Math.max(1, this.field_22790 - 16);
        int contentH = viewH + maxScroll;
        int thumbH = Math.max(10, Math.round(trackH * (viewH / (float) contentH)));
        int thumbMax = Math.max(0, trackH - thumbH);
        int thumbOffset = (maxScroll == 0) ? 0 : Math.round(thumbMax * (scrollOffset / (float) maxScroll));
        int thumbTop = mainScrollTop + thumbOffset;
        BedrockUiStyle.drawScrollbar(guiGraphics, mainScrollX, mainScrollTop, mainScrollBottom, barW, thumbTop, Math.min(mainScrollBottom, thumbTop + thumbH), draggingMainScrollbar);
    }

    /**
     * For example, with 4 rows shown and maxSliderScroll 6, the track is 142 pixels and the thumb
     * is round(142 × 4 / 10) = 57. At offset 3 the thumb sits round(85 × 3 / 6) = 43 pixels down.
     */
    private void renderSliderScrollbar(class_332 guiGraphics) {
        if ((compactLayout && profilesPage) || maxSliderScroll <= 0) {
            return;
        }

        int trackHeight = Math.max(1, sliderViewportBottom - sliderViewportTop);
        int total = visibleSliderCount + maxSliderScroll;
        int thumbHeight = Math.max(12, Math.round((float) trackHeight * visibleSliderCount / total));
        int thumbMax = Math.max(0, trackHeight - thumbHeight);
        int thumbOffset = (maxSliderScroll == 0) ? 0 : Math.round((float) thumbMax * sliderScrollOffset / maxSliderScroll);
        int x = sliderViewportRight - SLIDER_SCROLLBAR_WIDTH;
        BedrockUiStyle.drawScrollbar(guiGraphics, x, sliderViewportTop, sliderViewportBottom, SLIDER_SCROLLBAR_WIDTH, sliderViewportTop + thumbOffset, Math.min(sliderViewportBottom, sliderViewportTop + thumbOffset + thumbHeight), draggingSliderScrollbar);
    }

    private void renderProfileScrollbar(class_332 guiGraphics) {
        int maxListScroll = maxProfileScroll();
        if ((compactLayout && !profilesPage) || maxListScroll <= 0 || profileListH <= 0) {
            return;
        }

        int barW = 8;
        int trackH = Math.max(1, profileScrollBottom - profileScrollTop);
        int visible = Math.max(1, visibleProfileRows());
        int total = Math.max(visible, profiles.size());
        int thumbH = Math.max(10, Math.round(trackH * (visible / (float) total)));
        int thumbMax = Math.max(0, trackH - thumbH);
        int thumbOffset = (maxListScroll == 0) ? 0 : Math.round(thumbMax * (profileListScroll / (float) maxListScroll));
        int thumbTop = profileScrollTop + thumbOffset;
        BedrockUiStyle.drawScrollbar(guiGraphics, profileScrollX, profileScrollTop, profileScrollBottom, barW, thumbTop, Math.min(profileScrollBottom, thumbTop + thumbH), draggingProfileScrollbar);
    }

    /**
     * Subtracts the 8 pixels of padding and divides by the 14 pixel row height, with at least 1
     * row. For example, profileListH 92 gives 6 rows.
     */
    private int visibleProfileRows() {
        if (profileListH <= 0) {
            return 1;
        }
        int rows = (profileListH - 8) / 14;
        return Math.max(1, rows);
    }

    private boolean isMouseOverProfileList(double mouseX, double mouseY) {
        if (compactLayout && !profilesPage) {
            return false;
        }
        return mouseX >= profileListX
                && mouseX < profileListX + profileListW
                && mouseY >= profileListY
                && mouseY < profileListY + profileListH;
    }

    /**
     * The hit area is the left 4 pixels of the strip, while the drawn bar is 8 pixels wide.
     */
    private boolean isMouseOverMainScrollbar(double mouseX, double mouseY) {
        return mouseX >= mainScrollX && mouseX < mainScrollX + 4
                && mouseY >= mainScrollTop && mouseY < mainScrollBottom;
    }

    private boolean isMouseOverSliderScrollbar(double mouseX, double mouseY) {
        if (compactLayout && profilesPage) {
            return false;
        }
        return mouseX >= sliderViewportRight - SLIDER_SCROLLBAR_WIDTH
                && mouseX < sliderViewportRight
                && mouseY >= sliderViewportTop
                && mouseY < sliderViewportBottom;
    }

    private boolean isMouseOverProfileScrollbar(double mouseX, double mouseY) {
        if (compactLayout && !profilesPage) {
            return false;
        }
        return mouseX >= profileScrollX && mouseX < profileScrollX + 8
                && mouseY >= profileScrollTop && mouseY < profileScrollBottom;
    }

    /**
     * Maps a y inside the list to a row, counting from 4 pixels below the list top. For example,
     * mouseY at profileListY + 33 gives relativeY 29 and row 2, which is profile profileListScroll
     * + 2 if it exists.
     */
    private boolean trySelectProfileFromList(double mouseX, double mouseY) {
        if (!isMouseOverProfileList(mouseX, mouseY) || profiles.isEmpty()) {
            return false;
        }
        int relativeY = (int) mouseY - (profileListY + 4);
        int row = relativeY / 14;
        if (row < 0) {
            return false;
        }
        int index = profileListScroll + row;
        if (index >= 0 && index < profiles.size()) {
            selectedProfile = index;
            String selectedName = selectedProfileName();
            if (selectedName != null) {
                profileNameBox.method_1852(selectedName);
            }
            updateProfileRowButtons();
            return true;
        }
        return false;
    }

    /**
     * Scrolls up just enough when the selection is above the view, or down so it lands on the last
     * visible row when it is below. The result is then clamped. For example, selection 8 with 6
     * rows and scroll 0 becomes scroll 3.
     */
    private void ensureSelectedVisibleInProfileList() {
        if (selectedProfile < 0) {
            return;
        }
        int visible = visibleProfileRows();
        if (selectedProfile < profileListScroll) {
            profileListScroll = selectedProfile;
        } else if (selectedProfile >= profileListScroll + visible) {
            profileListScroll = selectedProfile - visible + 1;
        }
        int maxListScroll = Math.max(0, profiles.size() - visible);
        profileListScroll = class_3532.method_15340(profileListScroll, 0, maxListScroll);
    }

    /**
     * The main scrollbar is placed 6 pixels right of the container but never past screen width
     * minus 8, and runs from y 18 to screen height minus 18, at least 12 pixels tall.
     */
    private void updateMainScrollbarRects() {
        mainScrollX = Math.max(6, containerRight + 6);
        if (mainScrollX > this.field_22789 - 8) {
            mainScrollX = this.field_22789 - 8;
        }
        mainScrollTop = 18;
        mainScrollBottom = Math.max(mainScrollTop + 12, this.field_22790 - 18);
    }

    /**
     * The profile scrollbar sits 10 pixels in from the list's right edge, in the 14 pixel strip
     * that layoutProfileRowButtons leaves clear of the rows.
     */
    private void updateProfileScrollbarRects() {
        profileScrollX = Math.max(profileListX + 2, profileListX + profileListW - 10);
        profileScrollTop = profileListY + 2;
        profileScrollBottom = profileListY + Math.max(6, profileListH - 2);
    }

    /**
     * The mouse position within the track maps linearly onto 0 to maxScroll. For example, a mouse
     * halfway down the track gives half of maxScroll, and the widgets then move through
     * layoutWidgets.
     */
    private void updateMainScrollFromMouse(double mouseY) {
        int trackH = Math.max(1, mainScrollBottom - mainScrollTop);
        int knobCenter = class_3532.method_15340((int) Math.round(mouseY) - mainScrollTop, 0, trackH);
        int newOffset = (int) Math.round((knobCenter / (double) trackH) * maxScroll);
        scrollOffset = class_3532.method_15340(newOffset, 0, maxScroll);
        layoutWidgets();
    }

    /**
     * For example, with mouseY 71 pixels into a 142 pixel track and maxSliderScroll 6, the ratio
     * is 0.5 and the new offset is 3. A full relayout follows so the sliders move.
     */
    private void updateSliderScrollFromMouse(double mouseY) {
        int trackHeight = Math.max(1, sliderViewportBottom - sliderViewportTop);
        double ratio = class_3532.method_15350((mouseY - sliderViewportTop) / trackHeight, 0.0, 1.0);
        sliderScrollOffset = class_3532.method_15340((int) Math.round(ratio * maxSliderScroll), 0, maxSliderScroll);
        layoutWidgets();
    }

    /**
     * Only the row labels are refreshed, because the row buttons stay where they are.
     */
    private void updateProfileScrollFromMouse(double mouseY) {
        int maxListScroll = maxProfileScroll();
        int trackH = Math.max(1, profileScrollBottom - profileScrollTop);
        int knobCenter = class_3532.method_15340((int) Math.round(mouseY) - profileScrollTop, 0, trackH);
        int newOffset = (int) Math.round((knobCenter / (double) trackH) * maxListScroll);
        profileListScroll = class_3532.method_15340(newOffset, 0, maxListScroll);
        updateProfileRowButtons();
    }

    private int maxProfileScroll() {
        return Math.max(0, profiles.size() - visibleProfileRows());
    }

    /**
     * Derives the panel rectangles from the actual widget bounds instead of the fixed window size,
     * keeping each edge at least 4 pixels inside the screen and each panel at least 3 pixels tall.
     * The modal is re-centred on the result.
     */
    private void updateWorkbenchPanelRects(int leftX, int leftWidth, int rightX, int rightWidth) {
        int mainLeft = Math.min(leftX, rightX) - 10;
        int mainRight = Math.max(leftX + leftWidth, rightX + rightWidth) + 10;
        int topY = Math.min(scopeButton.method_46427(), profileListY) - 12;
        int bottomY = Math.max(reloadTuningButton.method_46427() + reloadTuningButton.method_25364(), doneButton.method_46427() + doneButton.method_25364()) + 10;

        mainPanelLeft = class_3532.method_15340(mainLeft, 4, this.field_22789 - 4);
        mainPanelRight = class_3532.method_15340(mainRight, 4, this.field_22789 - 4);
        mainPanelTop = class_3532.method_15340(topY, 4, this.field_22790 - 4);
        mainPanelBottom = class_3532.method_15340(bottomY, 4, this.field_22790 - 4);
        if (mainPanelBottom <= mainPanelTop + 2) {
            mainPanelBottom = Math.min(this.field_22790 - 4, mainPanelTop + 3);
        }

        leftPanelLeft = class_3532.method_15340(leftX - 4, 4, this.field_22789 - 4);
        leftPanelRight = class_3532.method_15340(leftX + leftWidth + 4, 4, this.field_22789 - 4);
        leftPanelTop = class_3532.method_15340(scopeButton.method_46427() - 6, 4, this.field_22790 - 4);
        leftPanelBottom = class_3532.method_15340(reloadTuningButton.method_46427() + reloadTuningButton.method_25364() + 6, 4, this.field_22790 - 4);
        if (leftPanelBottom <= leftPanelTop + 2) {
            leftPanelBottom = Math.min(this.field_22790 - 4, leftPanelTop + 3);
        }

        rightPanelLeft = class_3532.method_15340(rightX - 4, 4, this.field_22789 - 4);
        rightPanelRight = class_3532.method_15340(rightX + rightWidth + 4, 4, this.field_22789 - 4);
        rightPanelTop = class_3532.method_15340(profileListY - 6, 4, this.field_22790 - 4);
        rightPanelBottom = class_3532.method_15340(doneButton.method_46427() + doneButton.method_25364() + 6, 4, this.field_22790 - 4);
        if (rightPanelBottom <= rightPanelTop + 2) {
            rightPanelBottom = Math.min(this.field_22790 - 4, rightPanelTop + 3);
        }
        recalcDeleteConfirmLayout();
    }

    /**
     * With nothing selected it reports failure and does not open. Otherwise it records the name so
     * a later change of selection cannot redirect the delete, and drops any active slider.
     */
    private void openDeleteProfileConfirm() {
        String name = selectedProfileName();
        if (name == null || name.isBlank()) {
            statusMessage = class_2561.method_43471("punchy.tuning.ui.status.profile_delete_failed").getString();
            return;
        }
        pendingDeleteProfileName = name;
        deleteProfileConfirmOpen = true;
        this.activeSlider = null;
        applyFocusVisibility();
        recalcDeleteConfirmLayout();
    }

    private void cancelDeleteProfileConfirm() {
        deleteProfileConfirmOpen = false;
        pendingDeleteProfileName = null;
    }

    /**
     * Whether the active profile is the target is checked before deleting, because the active name
     * may change afterwards. The unsaved flag is cleared and the sliders reload only in that case.
     * refreshProfiles(true) then re-picks the selection.
     */
    private void confirmDeleteProfile() {
        String name = pendingDeleteProfileName;
        boolean deletedActiveProfile = name != null && name.equals(TuningProfileManager.getActiveProfileName());
        boolean ok = name != null && !name.isBlank() && TuningProfileManager.deleteProfile(name);
        if (ok && deletedActiveProfile) {
            hasUnsavedProfileChanges = false;
        }
        statusMessage = ok
                ? class_2561.method_43469("punchy.tuning.ui.status.profile_deleted", name).getString()
                : class_2561.method_43471("punchy.tuning.ui.status.profile_delete_failed").getString();
        cancelDeleteProfileConfirm();
        refreshProfiles(true);
        if (ok && deletedActiveProfile) {
            loadFromCurrentProfile();
        }
    }

    /**
     * The modal is at most 380 pixels wide and 112 tall, centred in the main panel. The two equal
     * buttons sit 30 pixels above its bottom with 16 pixel margins and an 8 pixel gap: Cancel on
     * the left, Delete on the right. For example, width 380 gives buttons 170 pixels wide.
     */
    private void recalcDeleteConfirmLayout() {
        int modalWidth = Math.min(380, mainPanelRight - mainPanelLeft - 24);
        int modalHeight = 112;
        deleteModalLeft = mainPanelLeft + ((mainPanelRight - mainPanelLeft) - modalWidth) / 2;
        deleteModalTop = mainPanelTop + ((mainPanelBottom - mainPanelTop) - modalHeight) / 2;
        deleteModalRight = deleteModalLeft + modalWidth;
        deleteModalBottom = deleteModalTop + modalHeight;

        int buttonHeight = CONTROL_HEIGHT;
        int buttonGap = 8;
        int buttonWidth = (modalWidth - 32 - buttonGap) / 2;
        deleteCancelButtonLeft = deleteModalLeft + 16;
        deleteCancelButtonTop = deleteModalBottom - 30;
        deleteCancelButtonRight = deleteCancelButtonLeft + buttonWidth;
        deleteCancelButtonBottom = deleteCancelButtonTop + buttonHeight;

        deleteConfirmButtonLeft = deleteCancelButtonRight + buttonGap;
        deleteConfirmButtonTop = deleteCancelButtonTop;
        deleteConfirmButtonRight = deleteConfirmButtonLeft + buttonWidth;
        deleteConfirmButtonBottom = deleteConfirmButtonTop + buttonHeight;
    }

    private void drawDeleteProfileConfirmOverlay(class_332 guiGraphics, int mouseX, int mouseY) {
        if (!deleteProfileConfirmOpen) {
            return;
        }

        // method_22903 here is paired with method_22909 at the end, around a 500 unit translation
        // on the third axis. The dimmed panel and the modal are drawn inside that pair.
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_46416(0.0F, 0.0F, 500.0F);
        guiGraphics.method_25294(mainPanelLeft, mainPanelTop, mainPanelRight, mainPanelBottom, 0x85000000);

        // If the translation key does not resolve, a built-in literal is used as the title.
        class_2561 title = nonBlankTranslatable(
                "punchy.tuning.ui.confirm_delete_profile.title",
                "Voce realmente quer fazer isso?"
        );
        BedrockUiStyle.drawWindow(guiGraphics, this.field_22793, title.getString(), deleteModalLeft, deleteModalTop, deleteModalRight, deleteModalBottom);

        String targetName = pendingDeleteProfileName == null ? "-" : pendingDeleteProfileName;
        class_2561 message = nonBlankTranslatable(
                "punchy.tuning.ui.confirm_delete_profile.message",
                "Delete profile \"" + targetName + "\"?",
                targetName
        );
        String messageText = this.field_22793.method_27523(message.getString(), deleteModalRight - deleteModalLeft - 24);
        int messageX = deleteModalLeft + ((deleteModalRight - deleteModalLeft) - this.field_22793.method_1727(messageText)) / 2;
        guiGraphics.method_25303(this.field_22793, messageText, messageX, deleteModalTop + 42, 0xFFC6C6C6);

        boolean hoverCancel = isMouseInside(mouseX, mouseY, deleteCancelButtonLeft, deleteCancelButtonTop, deleteCancelButtonRight, deleteCancelButtonBottom);
        boolean hoverConfirm = isMouseInside(mouseX, mouseY, deleteConfirmButtonLeft, deleteConfirmButtonTop, deleteConfirmButtonRight, deleteConfirmButtonBottom);
        drawModalButton(guiGraphics, deleteCancelButtonLeft, deleteCancelButtonTop, deleteCancelButtonRight, deleteCancelButtonBottom, hoverCancel, false, nonBlankTranslatable("gui.cancel", "Cancel"));
        drawModalButton(guiGraphics, deleteConfirmButtonLeft, deleteConfirmButtonTop, deleteConfirmButtonRight, deleteConfirmButtonBottom, hoverConfirm, true, nonBlankTranslatable("punchy.tuning.ui.confirm_delete_profile.confirm", "Delete"));

        guiGraphics.method_51448().method_22909();
    }

    private void drawModalButton(class_332 guiGraphics, int left, int top, int right, int bottom, boolean hovered, boolean destructive, class_2561 label) {
        BedrockUiStyle.drawRawButton(guiGraphics, this.field_22793, label.getString(), left, top, right, bottom, hovered, false, destructive, false);
    }

    /**
     * Unlike the list and scrollbar checks, the right and bottom edges count as inside.
     */
    private static boolean isMouseInside(double mouseX, double mouseY, int left, int top, int right, int bottom) {
        return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
    }

    /**
     * A translation that comes back blank or equal to its own key counts as missing, and the
     * literal fallback is shown instead.
     */
    private static class_2561 nonBlankTranslatable(String key, String fallback, Object... args) {
        class_2561 translated = class_2561.method_43469(key, args);
        String resolved = translated.getString();
        if (resolved == null || resolved.isBlank() || resolved.equals(key)) {
            return class_2561.method_43470(fallback);
        }
        return translated;
    }

    /**
     * Rows are 13 pixels tall at a 14 pixel pitch, starting 4 pixels into the list. They are 14
     * pixels narrower than the list, with at least 10, which leaves room for the scrollbar.
     */
    private void layoutProfileRowButtons() {
        final int rowHeight = 14;
        final int rowButtonHeight = rowHeight - 1;
        int startY = profileListY + 4;
        int rowWidth = Math.max(10, profileListW - 14);
        for (int i = 0; i < profileRowButtons.size(); i++) {
            class_4185 rowButton = profileRowButtons.get(i);
            rowButton.method_46421(profileListX + 2);
            rowButton.method_46419(startY + (i * rowHeight));
            rowButton.method_25358(rowWidth);
            rowButton.method_53533(rowButtonHeight);
        }
        updateProfileRowButtons();
    }

    /**
     * Relabels the fixed row pool from the clamped scroll start. Rows past the list end, past the
     * visible count, or on the hidden compact page are disabled and blanked. The selected entry
     * gets a "> " prefix.
     */
    private void updateProfileRowButtons() {
        int visible = visibleProfileRows();
        int startIndex = class_3532.method_15340(profileListScroll, 0, Math.max(0, profiles.size() - visible));
        for (int i = 0; i < profileRowButtons.size(); i++) {
            class_4185 rowButton = profileRowButtons.get(i);
            int index = startIndex + i;
            if ((compactLayout && !profilesPage) || index >= profiles.size() || i >= visible) {
                rowButton.field_22764 = false;
                rowButton.field_22763 = false;
                rowButton.method_25355(class_2561.method_43473());
            } else {
                String name = profiles.get(index);
                boolean selected = index == selectedProfile;
                rowButton.field_22764 = true;
                rowButton.field_22763 = true;
                rowButton.method_25355(class_2561.method_43470((selected ? "> " : "") + name));
            }
        }
    }

    /**
     * Row clicks outside the visible count or past the list end are ignored. A valid click sets
     * the selection, copies its name into the box and refreshes the labels.
     */
    private void selectProfileAtVisibleRow(int row) {
        int visible = visibleProfileRows();
        if (row < 0 || row >= visible) {
            return;
        }
        int index = profileListScroll + row;
        if (index < 0 || index >= profiles.size()) {
            return;
        }
        selectedProfile = index;
        String selectedName = selectedProfileName();
        if (selectedName != null && profileNameBox != null) {
            profileNameBox.method_1852(selectedName);
        }
        ensureSelectedVisibleInProfileList();
        updateProfileRowButtons();
    }

    /**
     * Tries class_156.method_668().method_60932 first. Any exception falls back to
     * java.awt.Desktop, and false is returned only when that is unsupported or also throws.
     */
    private boolean openProfilesFolder() {
        try {
            Path dir = TuningProfileManager.profilesDirectoryPath();
            class_156.method_668().method_60932(dir);
            return true;
        } catch (Exception ignored) {
            try {
                Path dir = TuningProfileManager.profilesDirectoryPath();
                if (!Desktop.isDesktopSupported()) {
                    return false;
                }
                Desktop.getDesktop().open(dir.toFile());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Every widget y is stored minus scrollOffset, so changing the scroll needs a new layout pass
     * to move anything.
     */
    private void place(class_339 widget, int x, int baseY, int width) {
        widget.method_46421(x);
        widget.method_46419(baseY - scrollOffset);
        widget.method_25358(width);
    }

    /**
     * With no drag in progress, everything is enabled, then narrowed. Sliders need an allowed
     * mode, a position inside the viewport and an existing profile. Editor and profile controls
     * follow the compact page, and the page button shows only in compact layout. During a drag,
     * only activeSlider stays enabled.
     */
    private void applyFocusVisibility() {
        boolean hideArmGlobalRotation = shouldHideArmGlobalRotationControls();
        boolean hidePivotInCurrentMode = isArmEditor() || isFishingLineEditor();
        if (activeSlider == null) {
            for (class_339 widget : uiWidgets) {
                widget.field_22764 = true;
                widget.field_22763 = true;
            }
            ToolTuning.Profile profile = isItemEditor() ? getCurrentProfile() : null;
            ArmToolTuning.Profile armProfile = isArmEditor() ? getCurrentArmProfile() : null;
            FishingLineProxyTuning.Profile fishingLineProfile = isFishingLineEditor() ? getCurrentFishingLineProfile() : null;
            boolean has = isArmEditor()
                    ? armProfile != null
                    : isFishingLineEditor() ? fishingLineProfile != null : profile != null;

            for (FloatSlider slider : sliders) {
                boolean available = (!hidePivotInCurrentMode || !slider.isPivotSlider())
                        && (!hideArmGlobalRotation || !slider.isRotationSlider());
                // Shown status is decided from geometry rather than list position, so it agrees
                // with the viewport that layoutSliderViewport computed.
                boolean inViewport = slider.method_46427() >= sliderViewportTop && slider.method_46427() + slider.method_25364() <= sliderViewportBottom;
                slider.field_22764 = (!compactLayout || !profilesPage) && available && inViewport;
                slider.field_22763 = has && slider.field_22764;
            }

            boolean showEditor = !compactLayout || !profilesPage;
            boolean showProfiles = !compactLayout || profilesPage;
            for (class_339 widget : List.of(
                    scopeButton,
                    handButton,
                    targetButton,
                    kindButton,
                    resetButton,
                    resetCurrentButton,
                    mirrorButton,
                    reloadTuningButton
            )) {
                widget.field_22764 = showEditor;
                widget.field_22763 = showEditor;
            }
            for (class_339 widget : List.of(
                    profileNameBox,
                    saveProfileButton,
                    loadProfileButton,
                    deleteProfileButton,
                    importProfileButton
            )) {
                widget.field_22764 = showProfiles;
                widget.field_22763 = showProfiles;
            }
            pageButton.field_22764 = compactLayout;
            pageButton.field_22763 = compactLayout;
            scopeButton.field_22763 = showEditor && isArmEditor();
            kindButton.field_22763 = false;
            updateProfileRowButtons();
            return;
        }

        for (class_339 widget : uiWidgets) {
            boolean keep = widget == activeSlider;
            widget.field_22764 = keep;
            widget.field_22763 = keep;
        }
    }

    /**
     * Registers the widget with method_37063 and also records it, so that method_25394 and
     * applyFocusVisibility can reach every widget this screen owns.
     */
    private <T extends class_339> T addUiWidget(T widget) {
        T added = method_37063(widget);
        uiWidgets.add(added);
        return added;
    }

    /**
     * Only the arm editor keeps GLOBAL scope. A fishing-line target with no rod in the selected
     * hand falls back to ITEM.
     */
    private void normalizeScopeForTarget() {
        if (!isArmEditor()) {
            scope = Scope.SPECIFIC;
        }
        if (isFishingLineEditor() && !isHeldFishingRod()) {
            editorTarget = EditorTarget.ITEM;
        }
    }

    /**
     * ARM moves on to FISHING_LINE only when a rod is in the selected hand, and otherwise goes
     * back to ITEM.
     */
    private void cycleEditorTarget() {
        if (editorTarget == EditorTarget.ITEM) {
            editorTarget = EditorTarget.ARM;
        } else if (editorTarget == EditorTarget.ARM) {
            editorTarget = isHeldFishingRod() ? EditorTarget.FISHING_LINE : EditorTarget.ITEM;
        } else {
            editorTarget = EditorTarget.ITEM;
        }
    }

    private boolean isItemEditor() {
        return editorTarget == EditorTarget.ITEM;
    }

    private boolean isArmEditor() {
        return editorTarget == EditorTarget.ARM;
    }

    private boolean isFishingLineEditor() {
        return editorTarget == EditorTarget.FISHING_LINE;
    }

    /**
     * Null unless the selected hand holds a rod. Callers use that null to disable the sliders or
     * show the hint.
     */
    private FishingLineProxyTuning.Profile getCurrentFishingLineProfile() {
        if (!isHeldFishingRod()) {
            return null;
        }
        return FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, selectedHandTargetsLeftArm());
    }

    private boolean isHeldFishingRod() {
        return isFishingRodStack(heldItemStack());
    }

    /**
     * Matches only the exact id minecraft:fishing_rod, so other items that cast a line do not
     * count.
     */
    private boolean isFishingRodStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        return id != null && "minecraft".equals(id.method_12836()) && "fishing_rod".equals(id.method_12832());
    }

    /**
     * Returns a new Profile with the same seven values, so changes to the copy leave the source
     * untouched. A null source gives null.
     */
    private static FishingLineProxyTuning.Profile copyFishingLineProfile(FishingLineProxyTuning.Profile src) {
        if (src == null) {
            return null;
        }
        return new FishingLineProxyTuning.Profile(src.offX, src.offY, src.offZ, src.rotX, src.rotY, src.rotZ, src.scale);
    }

    private boolean isArmSpecificEmptyHandTarget() {
        return isArmEditor() && scope == Scope.SPECIFIC && heldItemId() == null;
    }

    private boolean shouldHideArmGlobalRotationControls() {
        return isArmEditor() && scope == Scope.GLOBAL;
    }

    /**
     * Precedence is the carry id's resolved kind, then the arm kind whose name matches
     * selectedKind, then ToolKindResolver on the selected stack with AXE passed as the last
     * argument.
     */
    private VanillaFirstPersonItemLayer.ToolKind currentArmKind() {
        class_2960 carryId = selectedCarryTuningId();
        if (carryId != null) {
            VanillaFirstPersonItemLayer.ToolKind specificKind = ArmToolTuning.resolveSpecificKind(carryId);
            if (specificKind != null) {
                return specificKind;
            }
        }

        VanillaFirstPersonItemLayer.ToolKind mappedKind = armKindForSelectedItemKind();
        if (mappedKind != null) {
            return mappedKind;
        }

        class_310 mc = class_310.method_1551();
        class_1799 stack = class_1799.field_8037;
        if (mc != null && mc.field_1724 != null) {
            stack = selectedHandStack(mc);
        }
        return ToolKindResolver.resolveArmKind(stack, VanillaFirstPersonItemLayer.ToolKind.AXE);
    }

    /**
     * Looks up the ToolKind constant named like selectedKind, and returns null only when that
     * lookup throws IllegalArgumentException.
     */
    private VanillaFirstPersonItemLayer.ToolKind armKindForSelectedItemKind() {
        try {
            return VanillaFirstPersonItemLayer.ToolKind.valueOf(selectedKind.name());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * In SPECIFIC scope an empty hand edits the shared EMPTY_HAND kind profile. A held item edits
     * the profile for its id and the current arm kind.
     */
    private ArmToolTuning.Profile getCurrentArmProfile() {
        VanillaFirstPersonItemLayer.ToolKind armKind = currentArmKind();
        boolean targetLeftArm = selectedHandTargetsLeftArm();
        return switch (scope) {
            case GLOBAL -> ArmToolTuning.getGlobal(targetLeftArm);
            case SPECIFIC -> {
                class_2960 id = heldItemId();
                if (id == null) {
                    yield ArmToolTuning.get(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND, targetLeftArm);
                }
                yield ArmToolTuning.getSpecificProfile(id, armKind, targetLeftArm);
            }
        };
    }

    /**
     * Gives the amounts subtracted for display and added back on write. Only arm GLOBAL scope uses
     * the configured default arm base; every other case returns a fixed Profile of 1.0f and six
     * zeros.
     */
    private ArmToolTuning.Profile armEditorBaseProfile() {
        if (!isArmEditor()) {
            return new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        boolean targetLeftArm = selectedHandTargetsLeftArm();
        return switch (scope) {
            case GLOBAL -> PunchyTuningConfig.getDefaultGlobalArmBase(targetLeftArm);
            case SPECIFIC -> new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        };
    }

    /**
     * The result is leftHand XOR mainArmIsLeft. For example, the off hand with mainArmIsLeft true
     * gives false. With no player, leftHand is returned unchanged.
     */
    private boolean selectedHandTargetsLeftArm() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return leftHand;
        }
        boolean mainArmIsLeft = mc.field_1724.method_6068() == class_1306.field_6182;
        return leftHand ? !mainArmIsLeft : mainArmIsLeft;
    }

    /**
     * Copies the new global offsets, rotations and scale over one side of every stored specific
     * profile, then re-applies each entry with both sides and its recorded kind. A null global or
     * null snapshot entries are skipped.
     */
    private void applyArmGlobalToAllSpecifics(boolean left, ArmToolTuning.Profile newGlobal) {
        if (newGlobal == null) {
            return;
        }

        Map<class_2960, ArmToolTuning.SpecificSnapshot> specifics = ArmToolTuning.snapshotSpecifics();
        for (Map.Entry<class_2960, ArmToolTuning.SpecificSnapshot> entry : specifics.entrySet()) {
            class_2960 id = entry.getKey();
            ArmToolTuning.SpecificSnapshot snap = entry.getValue();
            if (id == null || snap == null) {
                continue;
            }

            ArmToolTuning.Profile right = snap.right();
            ArmToolTuning.Profile leftProfile = snap.left();
            ArmToolTuning.Profile target = left ? leftProfile : right;
            if (target != null) {
                target.offX = newGlobal.offX;
                target.offY = newGlobal.offY;
                target.offZ = newGlobal.offZ;
                target.rotX = newGlobal.rotX;
                target.rotY = newGlobal.rotY;
                target.rotZ = newGlobal.rotZ;
                target.scale = newGlobal.scale;
            }

            ArmToolTuning.applySpecific(id, snap.kind(), right, leftProfile);
        }
    }

    /**
     * Stores its position as a normalized 0 to 1 value in field_22753 and maps it to min to max
     * when read. Dragging is relative, so pressing does not jump the handle to the cursor.
     */
    private static final class FloatSlider extends class_357 {
        private final String key;
        private float min;
        private float max;
        private final Consumer<Float> onChanged;

        private boolean draggingRelative = false;
        private double dragStartMouseX = 0.0;
        private double dragStartValue = 0.0;

        /**
         * Starts at 0, which is clamped into range. For example, a scale slider on 0.1 to 3 starts
         * at 0.1.
         */
        private FloatSlider(int x, int y, int width, int height, String key, float min, float max, Consumer<Float> onChanged) {
            super(x, y, width, height, class_2561.method_43473(), 0.0);
            this.key = key;
            this.min = min;
            this.max = max;
            this.onChanged = onChanged;
            setFloat(0.0f);
        }

        private float getFloat() {
            return class_3532.method_16439((float) field_22753, min, max);
        }

        /**
         * Converts a real value to the 0 to 1 position, which needs max greater than min. For
         * example, 0.5 on the range −2 to 2 gives (0.5 + 2) / 4 = 0.625.
         */
        private void setFloat(float value) {
            float clamped = class_3532.method_15363(value, min, max);
            this.field_22753 = (clamped - min) / (max - min);
            method_25346();
        }

        /**
         * A range with max not above min is ignored. Otherwise the real value is kept across the
         * change. For example, 1.5 stays 1.5 when moving from ±2 to ±32, while 10 is clamped to 2
         * when moving back.
         */
        private void setRange(float min, float max) {
            if (max <= min) {
                return;
            }
            float current = getFloat();
            this.min = min;
            this.max = max;
            setFloat(current);
        }

        /**
         * Accepts only a left press on a shown, enabled slider. It records the start point and
         * value, and does not change the value itself.
         */
        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            if (!this.field_22764 || !this.field_22763 || button != 0 || !method_25405(mouseX, mouseY)) {
                return false;
            }

            this.draggingRelative = true;
            this.dragStartMouseX = mouseX;
            this.dragStartValue = this.field_22753;
            this.method_25365(true);
            return true;
        }

        /**
         * Moves the position by the cursor's x offset from the press, divided by the width minus
         * 8. For example, a 200 pixel slider gives 192; dragging 48 pixels right adds 0.25, which
         * is 1.0 on the −2 to 2 range.
         */
        @Override
        public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (!this.draggingRelative || button != 0) {
                return false;
            }

            int travel = Math.max(1, this.method_25368() - 8);
            double delta = (mouseX - this.dragStartMouseX) / travel;
            this.field_22753 = class_3532.method_15350(this.dragStartValue + delta, 0.0, 1.0);
            method_25346();
            method_25344();
            return true;
        }

        @Override
        public boolean method_25406(double mouseX, double mouseY, int button) {
            if (button == 0 && this.draggingRelative) {
                this.draggingRelative = false;
                return true;
            }
            return false;
        }

        /**
         * The slider is highlighted when focused or under the cursor. The label comes from
         * displayKey and the value is shown with three decimals.
         */
        private void drawStyled(class_332 guiGraphics, int mouseX, int mouseY) {
            if (!this.field_22764) {
                return;
            }
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.field_1772 == null) {
                return;
            }
            boolean highlighted = this.method_25370()
                    || (mouseX >= this.method_46426() && mouseX < this.method_46426() + this.method_25368()
                    && mouseY >= this.method_46427() && mouseY < this.method_46427() + this.method_25364());
            BedrockUiStyle.drawSlider(
                    guiGraphics,
                    mc.field_1772,
                    this.method_46426(),
                    this.method_46427(),
                    this.method_25368(),
                    this.method_25364(),
                    displayKey(this.key),
                    String.format(Locale.ROOT, "%.3f", getFloat()),
                    this.field_22753,
                    highlighted,
                    this.field_22763
            );
        }

        /**
         * Locale.ROOT keeps a dot as the decimal mark whatever the user's locale is.
         */
        @Override
        protected void method_25346() {
            String v = String.format(Locale.ROOT, "%.3f", getFloat());
            this.method_25355(class_2561.method_43470(this.key + ": " + v));
        }

        /**
         * Sends the current real value to the owner's callback. That callback returns early while
         * the screen is syncing.
         */
        @Override
        protected void method_25344() {
            if (this.onChanged != null) {
                this.onChanged.accept(getFloat());
            }
        }

        /**
         * Both checks match against the fixed key strings given in method_25426, so a renamed key
         * would silently change which rows are hidden.
         */
        private boolean isPivotSlider() {
            return "pivotX".equals(this.key) || "pivotY".equals(this.key) || "pivotZ".equals(this.key);
        }

        private boolean isRotationSlider() {
            return "rotX".equals(this.key) || "rotY".equals(this.key) || "rotZ".equals(this.key);
        }

        /**
         * Maps the fixed keys to English labels and returns any unknown key unchanged.
         */
        private static String displayKey(String key) {
            if (key == null || key.isBlank()) {
                return "";
            }
            return switch (key) {
                case "offX" -> "Offset X";
                case "offY" -> "Offset Y";
                case "offZ" -> "Offset Z";
                case "rotX" -> "Rotation X";
                case "rotY" -> "Rotation Y";
                case "rotZ" -> "Rotation Z";
                case "pivotX" -> "Pivot X";
                case "pivotY" -> "Pivot Y";
                case "pivotZ" -> "Pivot Z";
                case "scale" -> "Scale";
                default -> key;
            };
        }
    }
}
