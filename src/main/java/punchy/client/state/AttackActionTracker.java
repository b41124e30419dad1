package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1294;
import net.minecraft.class_310;

/*
 * Небольшой трекер атак игрока.
 * Мы не вмешиваемся в поведение, а только запоминаем,
 * была ли атака, какой рукой и была ли она критической.
 */
public final class AttackActionTracker {

    private static boolean triggered;
    private static class_1268 lastHand = class_1268.field_5808;
    private static boolean lastCritical;
    // Кандидат на крит, сохранённый заранее через recordCriticalCandidate.
    private static boolean pendingCritical;
    private static long triggerEpoch;

    private AttackActionTracker() {
    }

    /*
     * Заранее проверяет, будет ли атака критической при текущем состоянии игрока,
     * и сохраняет результат в pendingCritical до следующего recordAttack.
     */
    public static void recordCriticalCandidate(class_310 client) {
        if (client == null || client.field_1724 == null) {
            pendingCritical = false;
            return;
        }
        pendingCritical = isCriticalHit(client);
    }

    public static void clearPendingCritical() {
        pendingCritical = false;
    }

    public static void recordAttack() {
        boolean alreadyTriggered = triggered;
        triggered = true;
        // A crit counts if it holds at this moment or was captured earlier by
        // recordCriticalCandidate. The candidate serves at most one attack because it is cleared
        // below.
        boolean actuallyCritical = resolveCriticalAtTrigger() || pendingCritical;
        // Epoch and hand move only on the first attack of a trigger. Later attacks before a
        // consume can only set lastCritical to true, never back to false.
        if (!alreadyTriggered) {
            triggerEpoch++;
            lastHand = class_1268.field_5808;
            lastCritical = actuallyCritical;
        } else if (actuallyCritical) {
            // Триггер уже выставлен: обновляем только флаг крита,
            // не двигая эпоху и руку.
            lastCritical = true;
        }
        pendingCritical = false;
    }

    public static void recordAttack(class_1268 hand) {
        boolean alreadyTriggered = triggered;
        triggered = true;
        boolean actuallyCritical = resolveCriticalAtTrigger() || pendingCritical;
        // Unlike recordAttack(), this overwrites the hand even when already triggered. A null hand
        // keeps the previous one.
        if (hand != null) {
            lastHand = hand;
        }
        if (!alreadyTriggered) {
            triggerEpoch++;
            lastCritical = actuallyCritical;
        } else if (actuallyCritical) {
            lastCritical = true;
        }
        pendingCritical = false;
    }

    public static boolean isTriggered() {
        return triggered;
    }

    /*
     * Сбрасывает триггер и сообщает, был ли он выставлен,
     * не трогая сохранённую руку.
     */
    public static boolean consumeTrigger() {
        // Leaves lastHand and lastCritical untouched. The crit flag is read and reset separately
        // through consumeCritical.
        if (!triggered) {
            return false;
        }
        triggered = false;
        return true;
    }

    public static class_1268 peekHand() {
        if (!triggered) {
            return null;
        }
        return lastHand;
    }

    /*
     * Возвращает сохранённую руку независимо от того,
     * выставлен ли сейчас триггер.
     */
    public static class_1268 peekLastRecordedHand() {
        return lastHand;
    }

    /*
     * Возвращает сохранённую руку и сбрасывает триггер;
     * null, если триггера не было.
     */
    public static class_1268 consumeHand() {
        if (!triggered) {
            return null;
        }
        triggered = false;
        return lastHand;
    }

    public static long peekEpoch() {
        return triggerEpoch;
    }

    /**
     * Works independently of the trigger: it returns and resets the crit flag even when no trigger
     * is set.
     */
    public static boolean consumeCritical() {
        boolean current = lastCritical;
        lastCritical = false;
        return current;
    }

    /**
     * triggerEpoch is not reset here, so epochs keep increasing across clears and each new trigger
     * gets a fresh value.
     */
    public static void clear() {
        triggered = false;
        lastHand = class_1268.field_5808;
        lastCritical = false;
        pendingCritical = false;
    }

    // Условия крита: полная зарядка, падение, не в воде/лаве, не на лестнице,
    // не верхом, без спринта и без слепоты.
    private static boolean isCriticalHit(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        // A charge below 0.9 rules out a crit, matching the full-charge condition listed above.
        if (client.field_1724.method_7261(1.0F) < 0.9F) {
            return false;
        }
        if (client.field_1724.method_24828()) {
            return false;
        }
        if (client.field_1724.field_6017 <= 0.0F) {
            return false;
        }
        if (client.field_1724.method_5799() || client.field_1724.method_5771()) {
            return false;
        }
        if (client.field_1724.method_6101()) {
            return false;
        }
        if (client.field_1724.method_5765()) {
            return false;
        }
        if (client.field_1724.method_5624()) {
            return false;
        }
        return !client.field_1724.method_6059(class_1294.field_5919);
    }

    private static boolean resolveCriticalAtTrigger() {
        class_310 client = class_310.method_1551();
        return isCriticalHit(client);
    }
}
