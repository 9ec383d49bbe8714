package net.welnebex.android.model;

/**
 * One option of a select-one or multi-select profile: an answer, as the service sends it.
 */
public class ProfileAnswer extends Answer {
	private static final long serialVersionUID = 1L;
}
