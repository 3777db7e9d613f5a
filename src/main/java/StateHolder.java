public final class StateHolder {
	static int primary;
	static int secondary;

	static {
		// Both values start at zero when the class is first initialized.
		primary = 0;
		secondary = 0;
	}
}
