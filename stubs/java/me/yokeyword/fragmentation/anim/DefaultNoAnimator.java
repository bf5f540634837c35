package me.yokeyword.fragmentation.anim;

/**
 * Small replacement of the Fragmentation library's DefaultNoAnimator, written for this project:
 * asks for fragment transitions without animation (SupportActivity.setFragmentAnimator).
 */
public class DefaultNoAnimator {
}
