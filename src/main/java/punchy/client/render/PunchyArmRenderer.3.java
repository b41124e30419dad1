package punchy.client.render;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1835;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

import punchy.client.PunchyClient;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.debug.PunchyDebug;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.OffhandVisualState;
import punchy.compat.BetterCombatCompat;
import punchy.compat.FirstPersonModelCompat;
import punchy.compat.SkinLayersCompat;
import punchy.config.PunchyConfig;

public class PunchyArmRenderer {
    private static int offhandLowerExitDelayFrames = 0;
    private static int offhandHideAfterLowerFrames = 0;
    private static boolean lastOffhandEmptyForLower = true;
    private static int offhandAwaitHandInFrames = 0;
    private static boolean lastOffhandHasItemForLower = false;
    private static int offhandAwaitHandOutFrames = 0;
    private static boolean lastDualHandedForHide = false;
    private static boolean hideOffhandAfterDualExit = false;
    private static int hideOffhandAfterDualFrames = 0;
    private static boolean keepEmptyOffhandVisibleForFlight = false;
    private static boolean flightOffhandLandingHideRequested = false;
    private static volatile boolean FIRSTPERSON_HIDE;
    
    private static void renderFirstPersonInternal(class_759 handRenderer, class_746 player, float partialTicks, class_4587 poseStack,
            class_4597 buffer, int combinedLight) {
        if (player == null || handRenderer == null) return;
        if (!PunchyConfig.isModEnabled()) return;
        MovementStateMachine.get().updateLegacyJumpLandingFrame(player);
        if (!PunchyConfig.disableNativeItemPhysics()) {
            PendulumPhysics.get().updateFrame(player, partialTicks);
            SlimeInHandPhysics.get().updateFrame(player);
        }
        class_310 mc = class_310.method_1551();
        if (!mc.field_1690.method_31044().method_31034()) return;
        if (shouldHideAboveInterface(mc)) return;
        if (FIRSTPERSON_HIDE || FirstPersonModelCompat.shouldHideHands()) return;
        
        // 渲染虚拟模型手臂
        class_591 playerModel = getFirstPersonModel(isSlim(player));
        
        // 确保 Geo 模型已加载
        if (SimpleBedrockGeo.loadedParts.isEmpty()
                || !SimpleBedrockGeo.loadedParts.containsKey("camera_animation")
                    && !SimpleBedrockGeo.loadedParts.containsKey("camera")) {
            class_2960 playerGeoId = class_2960.method_60655("punchy", "geo/player.geo.json");
            SimpleBedrockGeo.load(playerGeoId);
        }
        
        poseStack.method_22903();
        
        // 绕Z轴旋转180度
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
        applyCameraAnimationCompensation(poseStack);

        
        // 重置模型姿态
        resetPlayerModelPose(playerModel);
        
        // 先隐藏所有部位，然后只显示手臂
        playerModel.field_3391.field_3665 = false;
        playerModel.field_3398.field_3665 = false;
        playerModel.field_3394.field_3665 = false;
        playerModel.field_3397.field_3665 = false;
        playerModel.field_3392.field_3665 = false;
        playerModel.field_3483.field_3665 = false;   // jacket
        playerModel.field_3482.field_3665 = false;   // leftPants
        playerModel.field_3479.field_3665 = false;   // rightPants
        
        // 判断主手臂
        boolean mainRight = player.method_6068() == net.minecraft.class_1306.field_6183;
        net.minecraft.class_1306 offArm = mainRight ? net.minecraft.class_1306.field_6182 : net.minecraft.class_1306.field_6183;
        boolean hasOffhandItem = !player.method_6079().method_7960();
        boolean offhandOverrideActive = PunchyAnimationManager.isEquipOverrideActive(offArm);
        boolean offhandOverrideRenderable = PunchyAnimationManager.hasRenderableEquipOverride(offArm)
            || PunchyAnimationManager.hasRenderableAnimationItemOverride(offArm);
        boolean offhandEquipTransitionActive = HandEquipStateMachine.isOffhandEquipTransitionActive();
        boolean effectiveOffhandVisualActive = hasOffhandItem || offhandOverrideActive || offhandEquipTransitionActive;
        boolean currentOffhandEmpty = !effectiveOffhandVisualActive;
        MovementStateMachine.get().isFlightPoseActive();
        boolean actualFlightActive = isActualFlightActive(player);
        boolean elytraEquipped = hasEquippedElytra(player);
        if (!elytraEquipped && !actualFlightActive) resetFlightOffhandState();
        if (!currentOffhandEmpty) {
            resetFlightOffhandState();
        } else if (actualFlightActive) {
            keepEmptyOffhandVisibleForFlight = true;
            flightOffhandLandingHideRequested = false;
        } else if (keepEmptyOffhandVisibleForFlight
            && player.method_24828()
            && !flightOffhandLandingHideRequested) {
            HandEquipStateMachine.requestFlightOffhandLandingHide(player);
            keepEmptyOffhandVisibleForFlight = false;
            flightOffhandLandingHideRequested = true;
        } else if (!keepEmptyOffhandVisibleForFlight) {
            flightOffhandLandingHideRequested = false;
        }

        boolean exactHandOutActive = false;
        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (PunchyAnimationManager.POSE_HANDLER.isPlaying() && activeClip != null) {
            exactHandOutActive = PunchyAnimationManager.isClipNamed(activeClip, "hand_out")
                || (activeClip.getName() != null && activeClip.getName().startsWith("hand_out_"));
        }
        boolean handInStateActive = "hand_in".equals(HandEquipStateMachine.getActiveType());
        boolean handOutActive = HandEquipStateMachine.shouldTreatHandOutActive();
        boolean offhandRemovalHandOutActive = HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds();
        boolean hideIncomingOffhandBeforeHandIn = HandEquipStateMachine.shouldHideIncomingOffhandUntilHandInStarts(player);
        boolean dualEffectActive = PunchyAnimationManager.POSE_HANDLER.isDualHandedPoseActive(partialTicks);
        boolean ridingDualHanded = PunchyClient.getHorseRidingStateMachine().isDualHandedActive(partialTicks);
        boolean dualHanded = dualEffectActive || PunchyAnimationManager.isSwimDualHandedActive() || ridingDualHanded;
        boolean hideOffhandIfEmpty = PunchyAnimationManager.isOffhandHiddenIfEmptyActive(partialTicks);
        boolean suppressOffhand = PunchyClient.shouldSuppressOffhandRender(player);
        if (dualHanded) suppressOffhand = false;

        boolean keepEmptyOffhandVisibleAfterFlight = flightOffhandLandingHideRequested
            && (HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds()
                || HandEquipStateMachine.isOffhandEquipTransitionActive());
        boolean hideEmptyOffhandForFlightLanding = flightOffhandLandingHideRequested
            && !actualFlightActive
            && player.method_24828()
            && currentOffhandEmpty;
        boolean keepFlightPoseOffhandVisible = (actualFlightActive
            || (keepEmptyOffhandVisibleForFlight && !player.method_24828()))
            && !hideEmptyOffhandForFlightLanding;
        if (keepEmptyOffhandVisibleForFlight && !actualFlightActive && player.method_24828() && !keepEmptyOffhandVisibleAfterFlight) {
            resetFlightOffhandState();
        }
        
        // 默认渲染状态
        boolean renderOffhandArm = (effectiveOffhandVisualActive || keepFlightPoseOffhandVisible || keepEmptyOffhandVisibleAfterFlight) && !suppressOffhand;
        boolean renderOffhandItem = (hasOffhandItem || offhandOverrideRenderable) && !suppressOffhand;
        boolean renderSuppressedOffhand = suppressOffhand && currentOffhandEmpty && !offhandOverrideRenderable;
            if (hideEmptyOffhandForFlightLanding) {
                renderOffhandArm = false;
                renderOffhandItem = false;
            }
        boolean offhandInUse = player.method_6115() && player.method_6058() == resolveHand(player, offArm);
        boolean usingSpyglass = isUsingSpyglass(player);
        boolean anyAnimationPlaying = PunchyAnimationManager.POSE_HANDLER.isPlaying()
            || PunchyAnimationManager.SWIM_HANDLER.isPlaying();

        boolean keepEmptyOffhandVisibleForSprint = currentOffhandEmpty
            && MovementStateMachine.get().isSprintSwingActive()
            && !dualHanded
            && !offhandInUse
            && !handOutActive
            && !handInStateActive
            && !keepFlightPoseOffhandVisible
            && !keepEmptyOffhandVisibleAfterFlight
            && !hideEmptyOffhandForFlightLanding;

        if (lastDualHandedForHide && !dualHanded && currentOffhandEmpty) {
            hideOffhandAfterDualExit = true;
            hideOffhandAfterDualFrames = 3;
        }
        if (dualHanded) {
            hideOffhandAfterDualExit = false;
            hideOffhandAfterDualFrames = 0;
        } else if (hideOffhandAfterDualFrames > 0) {
            hideOffhandAfterDualFrames--;
        } else {
            hideOffhandAfterDualExit = false;
        }
        boolean hideOffhandOnDualExit = !dualHanded && (hideOffhandAfterDualExit || hideOffhandAfterDualFrames > 0);

        if (lastOffhandEmptyForLower && !currentOffhandEmpty) {
            offhandAwaitHandInFrames = 5;
        }
        lastOffhandEmptyForLower = currentOffhandEmpty;
        if (lastOffhandHasItemForLower && currentOffhandEmpty) {
            offhandAwaitHandOutFrames = 5;
        }
        lastOffhandHasItemForLower = !currentOffhandEmpty;
        if (anyAnimationPlaying) {
            offhandAwaitHandInFrames = 0;
            offhandAwaitHandOutFrames = 0;
        } else if (offhandAwaitHandInFrames > 0) {
            offhandAwaitHandInFrames--;
        } else if (offhandAwaitHandOutFrames > 0) {
            offhandAwaitHandOutFrames--;
        }
        boolean baseLowerOffhand = currentOffhandEmpty
            && !dualHanded
            && !offhandInUse
            && !anyAnimationPlaying;
        if (!currentOffhandEmpty) {
            offhandLowerExitDelayFrames = 0;
        } else if (baseLowerOffhand) {
            offhandLowerExitDelayFrames = 3;
        } else if (!anyAnimationPlaying && offhandLowerExitDelayFrames > 0) {
            offhandLowerExitDelayFrames--;
        }
        boolean awaitingHandIn = !currentOffhandEmpty
            && offhandAwaitHandInFrames > 0
            && !anyAnimationPlaying;
        boolean awaitingHandOut = currentOffhandEmpty
            && offhandAwaitHandOutFrames > 0
            && !anyAnimationPlaying;
        boolean keepEmptyOffhandVisibleForHandOut = currentOffhandEmpty
            && !dualHanded
            && (exactHandOutActive || offhandRemovalHandOutActive);
        boolean effectiveRenderSuppressedOffhand = renderSuppressedOffhand && !keepEmptyOffhandVisibleForHandOut;
        boolean lowerOffhand = !hideEmptyOffhandForFlightLanding
            && !keepFlightPoseOffhandVisible
            && !keepEmptyOffhandVisibleAfterFlight
            && !keepEmptyOffhandVisibleForSprint
            && !handOutActive
            && !handInStateActive
            && !dualHanded
            && !anyAnimationPlaying
            && (baseLowerOffhand || offhandLowerExitDelayFrames > 0 || awaitingHandIn || awaitingHandOut);
        boolean loweredOffhandActive = currentOffhandEmpty
            && (effectiveRenderSuppressedOffhand || lowerOffhand);
        boolean hideLoweredOffhandTransiently = currentOffhandEmpty
            && !keepEmptyOffhandVisibleForHandOut
            && (effectiveRenderSuppressedOffhand
                || awaitingHandIn
                || awaitingHandOut
                || hideOffhandOnDualExit);
        if (!currentOffhandEmpty) {
            offhandHideAfterLowerFrames = 0;
        } else if (hideLoweredOffhandTransiently) {
            offhandHideAfterLowerFrames = 6;
        } else if (loweredOffhandActive) {
            offhandHideAfterLowerFrames = Math.min(6, offhandHideAfterLowerFrames + 1);
        }
        boolean hideLoweredOffhandArm = loweredOffhandActive
            && (hideLoweredOffhandTransiently || offhandHideAfterLowerFrames >= 6);
        if (effectiveRenderSuppressedOffhand || lowerOffhand) {
            renderOffhandArm = keepEmptyOffhandVisibleForHandOut || !hideLoweredOffhandArm;
            renderOffhandItem = false;
        }
        if (keepEmptyOffhandVisibleForSprint) {
            renderOffhandArm = true;
            renderOffhandItem = false;
        }
        if (hideEmptyOffhandForFlightLanding) {
            renderOffhandArm = false;
            renderOffhandItem = false;
        }

        boolean renderRightArm = mainRight || (offArm == net.minecraft.class_1306.field_6183 && renderOffhandArm);
        boolean renderLeftArm = !mainRight || (offArm == net.minecraft.class_1306.field_6182 && renderOffhandArm);
        boolean renderRightItem = mainRight || (offArm == net.minecraft.class_1306.field_6183 && renderOffhandItem);
        boolean renderLeftItem = !mainRight || (offArm == net.minecraft.class_1306.field_6182 && renderOffhandItem);
        boolean vanillaMainWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(class_1268.field_5808);
        boolean vanillaOffWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(class_1268.field_5810);

        if (vanillaMainWindow) {
            if (mainRight) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }
        if (vanillaOffWindow) {
            if (offArm == net.minecraft.class_1306.field_6183) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }
        boolean disableRightHand = isBlacklistedForArm(player, net.minecraft.class_1306.field_6183);
        boolean disableLeftHand = isBlacklistedForArm(player, net.minecraft.class_1306.field_6182);
        if (disableRightHand) {
            renderRightArm = false;
            renderRightItem = false;
        }
        if (disableLeftHand) {
            renderLeftArm = false;
            renderLeftItem = false;
        }

        if (hideOffhandOnDualExit) {
            if (offArm == net.minecraft.class_1306.field_6183) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }

        boolean keepOffhandVisibleForSwim = false;
        if (currentOffhandEmpty && !hideEmptyOffhandForFlightLanding && !keepFlightPoseOffhandVisible && !keepEmptyOffhandVisibleAfterFlight && !dualHanded && !keepEmptyOffhandVisibleForHandOut) {
            if (offArm == net.minecraft.class_1306.field_6183) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        if (!hideEmptyOffhandForFlightLanding && !keepFlightPoseOffhandVisible && !dualHanded && hideIncomingOffhandBeforeHandIn) {
            if (offArm == net.minecraft.class_1306.field_6183) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        lastDualHandedForHide = dualHanded;

        if (usingSpyglass) {
            renderRightArm = false;
            renderLeftArm = false;
            renderRightItem = false;
            renderLeftItem = false;
        }

        if (!suppressOffhand && PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            net.minecraft.class_1306 swimArm = PunchyAnimationManager.SWIM_HANDLER.getActiveArm();
            if (swimArm == offArm) {
                keepOffhandVisibleForSwim = true;
                renderOffhandArm = true;
                renderOffhandItem = true;
                renderRightArm = mainRight || (offArm == net.minecraft.class_1306.field_6183 && renderOffhandArm);
                renderLeftArm = !mainRight || (offArm == net.minecraft.class_1306.field_6182 && renderOffhandArm);
                renderRightItem = mainRight || (offArm == net.minecraft.class_1306.field_6183 && renderOffhandItem);
                renderLeftItem = !mainRight || (offArm == net.minecraft.class_1306.field_6182 && renderOffhandItem);
            }
        }

        if (dualHanded) {
            renderRightArm = true;
            renderLeftArm = true;
            if (!suppressOffhand) {
                renderRightItem = true;
                renderLeftItem = true;
            }
        }

        // hideOffhandIfEmpty 动画正在播放时，隐藏副手，保持主手可见
        if (hideOffhandIfEmpty) {
            if (offArm == net.minecraft.class_1306.field_6183) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }

        boolean keepRightArmForDualHanded = PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(
            mc, resolveHand(player, net.minecraft.class_1306.field_6183));
        boolean keepLeftArmForDualHanded = PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(
            mc, resolveHand(player, net.minecraft.class_1306.field_6182));
        boolean forceShowRightItem = PunchyAnimationManager.isItemForceShown(net.minecraft.class_1306.field_6183);
        boolean forceShowLeftItem = PunchyAnimationManager.isItemForceShown(net.minecraft.class_1306.field_6182);

        if (disableRightHand) {
            renderRightArm = keepRightArmForDualHanded;
            renderRightItem = keepRightArmForDualHanded && forceShowRightItem;
        }
        if (disableLeftHand) {
            renderLeftArm = keepLeftArmForDualHanded;
            renderLeftItem = keepLeftArmForDualHanded && forceShowLeftItem;
        }
        if (hideEmptyOffhandForFlightLanding) {
            if (offArm == net.minecraft.class_1306.field_6183) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }

        if (currentOffhandEmpty && keepOffhandVisibleForSwim) {
            renderOffhandArm = true;
            renderOffhandItem = true;
            renderRightArm = mainRight || (offArm == net.minecraft.class_1306.field_6183 && renderOffhandArm);
            renderLeftArm = !mainRight || (offArm == net.minecraft.class_1306.field_6182 && renderOffhandArm);
            renderRightItem = mainRight || (offArm == net.minecraft.class_1306.field_6183 && renderOffhandItem);
            renderLeftItem = !mainRight || (offArm == net.minecraft.class_1306.field_6182 && renderOffhandItem);
        }

        boolean tridentInHands = player.method_6047().method_7909() instanceof net.minecraft.class_1835
            || player.method_6079().method_7909() instanceof net.minecraft.class_1835;
        boolean betterCombatWeaponInHands = BetterCombatCompat.isWeaponStack(player.method_6047())
            || BetterCombatCompat.isWeaponStack(player.method_6079());
        boolean hidePunchyArmsForBetterCombat = BetterCombatCompat.isAvailable()
            && !PunchyConfig.isBetterCombatCompatEnabled()
            && (isShaderPackInUse() || tridentInHands)
            && betterCombatWeaponInHands
            && BetterCombatCompat.isAttackVisualActive(player);
        if (hidePunchyArmsForBetterCombat) {
            renderRightArm = false;
            renderLeftArm = false;
            renderRightItem = false;
            renderLeftItem = false;
        }

        disableRightHand = isBlacklistedForArm(player, net.minecraft.class_1306.field_6183);
        disableLeftHand = isBlacklistedForArm(player, net.minecraft.class_1306.field_6182);
        if (disableRightHand) {
            renderRightArm = false;
            renderRightItem = false;
        }
        if (disableLeftHand) {
            renderLeftArm = false;
            renderLeftItem = false;
        }

        PoseHandler.ArmPoseOwnership offhandPose = PunchyAnimationManager.POSE_HANDLER.resolveArmPoseOwnership(offArm, partialTicks);
        boolean poseOwnsOffhand = (offhandPose.ownsArm()
            && (!currentOffhandEmpty || offhandPose.dualHanded() || HandEquipStateMachine.isOffhandEquipTransitionActive()))
            || (PunchyAnimationManager.SWIM_HANDLER.isPlaying() && PunchyAnimationManager.SWIM_HANDLER.getActiveArm() == offArm)
            || ridingDualHanded;
        boolean preserveFlightArmForVisibleEmptyOffhand = keepFlightPoseOffhandVisible || keepEmptyOffhandVisibleAfterFlight;
        OffhandVisualState.Snapshot offhandVisual = OffhandVisualState.resolve(new OffhandVisualState.Inputs(
            hasOffhandItem,
            offhandOverrideRenderable,
            poseOwnsOffhand,
            dualHanded,
            preserveFlightArmForVisibleEmptyOffhand,
            suppressOffhand,
            hideIncomingOffhandBeforeHandIn,
            hideOffhandIfEmpty,
            hideEmptyOffhandForFlightLanding));

        // 未使用望远镜且不在原版副手收手窗口时，由副手视觉状态决定副手的显示
        if (!usingSpyglass && !vanillaOffWindow) {
            if (offArm == net.minecraft.class_1306.field_6183 && !disableRightHand) {
                renderRightArm = offhandVisual.renderArm();
                renderRightItem = offhandVisual.renderItem();
            } else if (offArm == net.minecraft.class_1306.field_6182 && !disableLeftHand) {
                renderLeftArm = offhandVisual.renderArm();
                renderLeftItem = offhandVisual.renderItem();
            }
        }

        playerModel.field_3401.field_3665 = hidePunchyArmsForBetterCombat ? false : renderRightArm;   // rightArm
        playerModel.field_27433.field_3665 = hidePunchyArmsForBetterCombat ? false : renderLeftArm;     // leftArm
        
        // 先隐藏袖子层
        playerModel.field_3486.field_3665 = false;
        playerModel.field_3484.field_3665 = false;
        
        // 从 Geo 模型加载部位
        class_630 cameraAnimPart = SimpleBedrockGeo.loadedParts.get("camera_animation");
        class_630 cameraPart = SimpleBedrockGeo.loadedParts.get("camera");
        if (cameraAnimPart == null) {
            cameraAnimPart = cameraPart;
        }

        class_630 bodyPart = SimpleBedrockGeo.loadedParts.get("body");
        class_630 geoRightArm = SimpleBedrockGeo.loadedParts.get("right_arm");
        class_630 geoLeftArm = SimpleBedrockGeo.loadedParts.get("left_arm");
        class_630 geoRightItem = SimpleBedrockGeo.loadedParts.get("item_right");
        class_630 geoLeftItem = SimpleBedrockGeo.loadedParts.get("item_left");
        class_630 geoRightGrip = resolveGripPart("itemgrip_right", "item_grip_right");
        class_630 geoLeftGrip = resolveGripPart("itemgrip_left", "item_grip_left");

        if (cameraAnimPart != null) cameraAnimPart.method_41923();
        if (cameraPart != null) cameraPart.method_41923();
        if (bodyPart != null) bodyPart.method_41923();
        if (geoRightArm != null) geoRightArm.method_41923();
        if (geoLeftArm != null) geoLeftArm.method_41923();
        if (geoRightItem != null) geoRightItem.method_41923();
        if (geoLeftItem != null) geoLeftItem.method_41923();
        if (geoRightGrip != null) geoRightGrip.method_41923();
        if (geoLeftGrip != null) geoLeftGrip.method_41923();
        
        // 收集 Geo 部位交给动画处理器
        Map<String, class_630> geoMap = new HashMap<>();
        if (cameraAnimPart != null) geoMap.put("camera_animation", cameraAnimPart);
        if (cameraPart != null) geoMap.put("camera", cameraPart);
        if (bodyPart != null) geoMap.put("body", bodyPart);
        if (geoRightArm != null) geoMap.put("right_arm", geoRightArm);
        if (geoLeftArm != null) geoMap.put("left_arm", geoLeftArm);
        if (geoRightItem != null) geoMap.put("item_right", geoRightItem);
        if (geoLeftItem != null) geoMap.put("item_left", geoLeftItem);
        if (geoRightGrip != null) geoMap.put("itemgrip_right", geoRightGrip);
        if (geoLeftGrip != null) geoMap.put("itemgrip_left", geoLeftGrip);

        PunchyAnimationManager.POSE_HANDLER.applyTransformations(geoMap, partialTicks);
        if (shouldApplySwimTransforms()) {
            PunchyAnimationManager.SWIM_HANDLER.applyTransformations(geoMap, partialTicks, false);
        }
        PunchyClient.getHorseRidingStateMachine().applyMountCameraToPart(cameraPart, partialTicks);
        
        // 更新全局相机姿态状态
        CameraAnimationState.update(cameraPart);
        
        // 由相机和身体的局部矩阵构建根变换
        Matrix4f cameraLocal = getLocalMatrix(cameraPart);
        Matrix4f bodyLocal = getLocalMatrix(bodyPart);
        Matrix4f rootWorld = new Matrix4f();
        if (cameraLocal != null) rootWorld.set(cameraLocal);
        if (bodyLocal != null) rootWorld.mul(bodyLocal);
        applyCrawlCameraDecouple(rootWorld, player);
        applyCompatLookDownPitchDecouple(rootWorld, player);
        applyCameraLookOffset(rootWorld, partialTicks);

        // 将 Geo 模型变换应用到虚拟玩家模型
        applyGeoArmToPlayer(playerModel.field_3401, geoRightArm, rootWorld, player, net.minecraft.class_1306.field_6183, partialTicks);
        applyGeoArmToPlayer(playerModel.field_27433, geoLeftArm, rootWorld, player, net.minecraft.class_1306.field_6182, partialTicks);

        // 袖子层跟随手臂可见性
        clearExplicitTransform(playerModel.field_3486);
        clearExplicitTransform(playerModel.field_3484);
        playerModel.field_3486.field_3665 = renderRightArm;
        playerModel.field_3484.field_3665 = renderLeftArm;

        if (PunchyDebug.DEBUG_POSITION_ENABLED) {
            // 应用平移：从像素转换到方块单位 (1像素 = 0.0625方块)
            poseStack.method_46416(PunchyDebug.POS_X * 0.0625f, PunchyDebug.POS_Y * 0.0625f, PunchyDebug.POS_Z * 0.0625f);
            // 应用调试旋转
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(PunchyDebug.ROT_X));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(PunchyDebug.ROT_Y));
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(PunchyDebug.ROT_Z));
        }
        
        // 渲染到缓冲区
        net.minecraft.class_2960 texture = getPlayerTexture(player);
        boolean slim = isSlim(player);
        SkinLayersCompat.applyFirstPersonSleeves(player, playerModel, slim, renderLeftArm, renderRightArm);
        
        // 渲染左右手臂及其盔甲
        if (renderLeftArm) {
            renderArm(playerModel, player, net.minecraft.class_1306.field_6182, poseStack, buffer, combinedLight, texture, slim, partialTicks);
            renderArmArmor(playerModel, player, net.minecraft.class_1306.field_6182, poseStack, buffer, combinedLight, slim, partialTicks);
        }
        if (renderRightArm) {
            renderArm(playerModel, player, net.minecraft.class_1306.field_6183, poseStack, buffer, combinedLight, texture, slim, partialTicks);
            renderArmArmor(playerModel, player, net.minecraft.class_1306.field_6183, poseStack, buffer, combinedLight, slim, partialTicks);
        }
        
        // 渲染物品到对应手
        if (renderLeftItem) {
            renderItemInHand(handRenderer, playerModel, player, net.minecraft.class_1306.field_6182, poseStack, buffer, combinedLight, rootWorld, geoLeftArm, geoLeftItem, geoLeftGrip, partialTicks);
        }
        if (renderRightItem) {
            renderItemInHand(handRenderer, playerModel, player, net.minecraft.class_1306.field_6183, poseStack, buffer, combinedLight, rootWorld, geoRightArm, geoRightItem, geoRightGrip, partialTicks);
        }
        
        poseStack.method_22909();
    }
}
