/**
 * Plain data holder for one action entry; the constructor ignores its Battle argument.
 */
final class ActionSlot {
	byte kind;
	String label;
	byte level;
	int timeout;
	Animation2 animation;
	short x;
	short y;

	ActionSlot(Battle battle) {
	}
}
