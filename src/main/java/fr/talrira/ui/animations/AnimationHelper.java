package fr.talrira.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import fr.talrira.ui.R;
import fr.talrira.ui.widgets.AnimatedFrameLayout;

import java.util.ArrayList;
import java.util.Collection;

/* Animation helper. */
public class AnimationHelper {

	/* Start growing animation of specified view. */
	public static void grow(AnimatedFrameLayout view, ScrollView scrollView) {
		Animator animator = growAnimator(view, scrollView);
		if (animator != null)
			animator.start();
	}

	/* Start growing animation of specified view with delay. */
	public static void grow(AnimatedFrameLayout view, ScrollView scrollView, long delay) {
		// A zero delay starts the animation directly without an extra set; a null view with a
		// nonzero delay does nothing.
		if (delay == 0)
			grow(view, scrollView);
		else if (view != null) {
			AnimatorSet sequence = new AnimatorSet();
			// growAnimator runs now, not after the delay, so the view is already visible at zero
			// height while the delay elapses.
			sequence.playSequentially(growAnimator(view, scrollView));
			sequence.setStartDelay(delay);
			sequence.start();
		}
	}

	/* Return an animator set to grow specified view. */
	private static Animator growAnimator(final AnimatedFrameLayout view, final ScrollView scrollView) {
		if (view == null)
			return null;

		// Clears any height left by an earlier grow or shrink, so the full height is read below
		// rather than a partial one.
		view.resetLayoutHeightChanges();

		view.setVisibility(View.VISIBLE);

		final int height = view.getLayoutHeight();
		// Collapsing before start avoids a frame at full height before the animation's first
		// update.
		view.setLayoutHeight(0);

		AnimatorSet layout = new AnimatorSet();
		// ObjectAnimator finds setLayoutHeight(int) by the name "layoutHeight", so renaming that
		// setter breaks the animation.
		layout.playTogether(ObjectAnimator.ofInt(view, "layoutHeight", 0, height));
		layout.setDuration(500).setInterpolator(new DecelerateInterpolator());

		// This tag is what isShrinkingOrGrowing reads; it is cleared on both end and cancel.
		view.setTag(R.id.grow, layout);

		// restores layout height, scrolls to the grown view and clears the tag once done
		layout.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				// Shown again in case the view was hidden between building and starting, such as
				// during a start delay.
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				view.resetLayoutHeightChanges();
				if (scrollView != null) {
					View content = scrollView.getChildAt(0);

					// compute distance between view and scroll content
					int bottom = 0;
					View parent = view;
					// Adds each ancestor's top up to the scroll content, giving the view's top
					// offset inside the content.
					for (; parent != null && parent != content;) {
						bottom += parent.getTop();
						ViewParent viewParent = parent.getParent();
						if (viewParent instanceof View)
							parent = (View) viewParent;
						else
							parent = null;
					}

					// A null parent means the view is not inside the scroll content, so no
					// scrolling is done.
					if (parent != null) {
						// if bottom outside scrollView area, compute new scrollY value
						int dy = content.getTop() - scrollView.getScrollY();
						dy += height;
						dy += bottom;
						dy = scrollView.getHeight() - dy;
						if (dy < 0)
							dy = scrollView.getScrollY() - dy;
						else
							dy = scrollView.getScrollY();

						// don't scroll above header
						dy = Math.min(dy, bottom - view.getTop());

						// scroll to new position
						if (dy != scrollView.getScrollY())
							scrollView.smoothScrollTo(0, dy);
					}
				}
				view.setTag(R.id.grow, null);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// A cancelled grow restores the height but does not scroll.
				view.resetLayoutHeightChanges();
				view.setTag(R.id.grow, null);
			}
		});
		return layout;
	}

	/**
	 * Shrinks all the given views together; null views are skipped, and nothing starts if none
	 * remain.
	 */
	public static void shrink(AnimatedFrameLayout... views) {
		Collection<Animator> animators = new ArrayList<Animator>(views.length);
		for (AnimatedFrameLayout view : views) {
			Animator animator = shrinkAnimator(view);
			if (animator != null)
				animators.add(animator);
		}
		if (animators.size() > 0) {
			AnimatorSet layout = new AnimatorSet();
			layout.playTogether(animators);
			layout.start();
		}
	}

	/**
	 * onDone runs when the shared set ends, or right away on the calling thread if no view can be
	 * animated.
	 */
	public static void shrink(final Runnable onDone, AnimatedFrameLayout... views) {
		Collection<Animator> animators = new ArrayList<Animator>(views.length);
		for (AnimatedFrameLayout view : views) {
			Animator animator = shrinkAnimator(view);
			if (animator != null)
				animators.add(animator);
		}
		if (animators.size() > 0) {
			AnimatorSet set = new AnimatorSet();
			set.playTogether(animators);
			set.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					onDone.run();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			set.start();
		}
		else
			onDone.run();
	}

	/* Start shrinking animation of specified view. */
	public static void shrink(AnimatedFrameLayout view) {
		Animator animator = shrinkAnimator(view);
		if (animator != null)
			animator.start();
	}

	/* Return an animator set to shrink specified view. */
	private static Animator shrinkAnimator(final AnimatedFrameLayout view) {
		if (view == null)
			return null;

		view.resetLayoutHeightChanges();

		int height = view.getLayoutHeight();

		AnimatorSet layout = new AnimatorSet();
		layout.playTogether(ObjectAnimator.ofInt(view, "layoutHeight", height, 0));
		layout.setDuration(500).setInterpolator(new DecelerateInterpolator());

		view.setTag(R.id.shrink, layout);

		// hides the view, restores layout height and clears the tag once done
		layout.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Hidden before the height is restored so the view does not flash at full size;
				// the next grow then reads its full height.
				view.setVisibility(View.GONE);
				view.resetLayoutHeightChanges();
				view.setTag(R.id.shrink, null);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				view.setVisibility(View.GONE);
				view.resetLayoutHeightChanges();
				view.setTag(R.id.shrink, null);
			}
		});
		return layout;
	}

	/* Start fading out animation of specified view. */
	public static void fadeOut(View view) {
		Animator animator = fadeOutAnimator(view);
		if (animator != null)
			animator.start();
	}

	/* Start fading out animation of specified view with delay. */
	public static void fadeOut(View view, long delay) {
		if (delay == 0)
			fadeOut(view);
		else if (view != null) {
			AnimatorSet sequence = new AnimatorSet();
			sequence.playSequentially(fadeOutAnimator(view));
			sequence.setStartDelay(delay);
			sequence.start();
		}
	}

	/* Return an animator set to fade out specified view. */
	private static Animator fadeOutAnimator(final View view) {
		if (view == null)
			return null;

		AnimatorSet layout = new AnimatorSet();
		// The fade also shrinks the view vertically to 90% to match fadeInAnimator's start scale.
		layout.playTogether(
			ObjectAnimator.ofFloat(view, "alpha", 1, 0),
			ObjectAnimator.ofFloat(view, "scaleY", 1, .9f)
		);
		layout.setDuration(1000).setInterpolator(new DecelerateInterpolator());

		// isVisibleOrFadingIn and isGoneOrFadingOut read this tag to treat the view as already
		// leaving.
		view.setTag(R.id.fade_out, layout);

		// hides the view and clears the tag once done
		layout.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.GONE);
				view.setTag(R.id.fade_out, null);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				view.setVisibility(View.GONE);
				view.setTag(R.id.fade_out, null);
			}
		});
		return layout;
	}

	/* Start fading in animation of specified view. */
	public static void fadeIn(View view) {
		Animator animator = fadeInAnimator(view);
		if (animator != null)
			animator.start();
	}

	/* Start fading in animation of specified view with delay. */
	public static void fadeIn(View view, long delay) {
		if (delay == 0)
			fadeIn(view);
		else if (view != null) {
			// Unlike grow, visibility changes only in onAnimationStart, so the view keeps its
			// state during the delay.
			AnimatorSet sequence = new AnimatorSet();
			sequence.playSequentially(fadeInAnimator(view));
			sequence.setStartDelay(delay);
			sequence.start();
		}
	}

	/* Return an animator set to fade in specified view. */
	private static Animator fadeInAnimator(final View view) {
		if (view == null)
			return null;

		AnimatorSet layout = new AnimatorSet();
		layout.playTogether(
			ObjectAnimator.ofFloat(view, "alpha", 0, 1),
			ObjectAnimator.ofFloat(view, "scaleY", .9f, 1)
		);
		layout.setDuration(1000).setInterpolator(new DecelerateInterpolator());

		view.setTag(R.id.fade_in, layout);

		// shows the view at start and clears the tag once done
		layout.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// At the end the view is left visible with alpha 1 and scale 1.
				view.setTag(R.id.fade_in, null);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				view.setTag(R.id.fade_in, null);
			}
		});
		return layout;
	}

	/* Start fading out animation of specified current view followed by fading in of next view. */
	public static void fadeOutThenFadeIn(View currentView, View nextView) {
		final int delay;

		// Delays follow the 1000 ms fade-out; a fade-out started here gets an extra 250 ms gap
		// before the next view appears.
		if (isGoneOrFadingOut(currentView))
			delay = 1000;
		else {
			AnimationHelper.fadeOut(currentView);
			delay = 1250;
		}

		// A view already visible and not fading out is left alone.
		if (!isVisibleOrFadingIn(nextView))
			AnimationHelper.fadeIn(nextView, delay);
	}

	/* Return true if specified view is visible or fading in. */
	public static boolean isVisibleOrFadingIn(View view) {
		// A visible view that carries a fade_out tag counts as leaving, not as visible.
		return view != null && view.getVisibility() == View.VISIBLE && view.getTag(R.id.fade_out) == null;
	}

	/* Return true if specified view is no more visible or fading out. */
	public static boolean isGoneOrFadingOut(View view) {
		return view == null || view.getVisibility() == View.GONE || view.getTag(R.id.fade_out) != null;
	}

	/* Return true if specified view is growing or shrinking. */
	public static boolean isShrinkingOrGrowing(AnimatedFrameLayout view) {
		return view != null && (view.getTag(R.id.shrink) != null || view.getTag(R.id.grow) != null);
	}
}
