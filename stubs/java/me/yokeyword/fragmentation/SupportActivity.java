package me.yokeyword.fragmentation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import me.yokeyword.fragmentation.anim.DefaultNoAnimator;

/**
 * Small replacement of the Fragmentation library's SupportActivity, written for this project:
 * hosts the SupportFragment stack (see SupportFragment) and gives the back key to the top
 * fragment, then to onBackPressedSupport.
 */
public class SupportActivity extends AppCompatActivity {

    /** Puts the first fragment of the stack into the container, at once. */
    public void loadRootFragment(int containerId, SupportFragment toFragment) {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().add(containerId, toFragment).commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /** The fragment on top of the stack, or null. */
    public SupportFragment getTopFragment() {
        List<SupportFragment> stack = SupportFragment.stack(getSupportFragmentManager());
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The fragment of exactly this class in the stack, or null. */
    public <T extends SupportFragment> T findFragment(Class<T> fragmentClass) {
        return SupportFragment.find(SupportFragment.stack(getSupportFragmentManager()), fragmentClass);
    }

    /** This replacement never animates fragment transitions, which is what DefaultNoAnimator asks for. */
    public void setFragmentAnimator(DefaultNoAnimator fragmentAnimator) {
    }

    @Override
    public void onBackPressed() {
        SupportFragment top = getTopFragment();
        // Only the top SupportFragment of the activity's own FragmentManager is asked here, while
        // Fragmentation's SupportActivity offers the back press to the active child fragment first
        // and then to its parents.
        if (top != null && top.onBackPressedSupport()) return;
        onBackPressedSupport();
    }

    /** Back press the top fragment did not handle: pops the stack, or closes the activity at its root. */
    public void onBackPressedSupport() {
        if (SupportFragment.stack(getSupportFragmentManager()).size() > 1) {
            SupportFragment.pop(getSupportFragmentManager());
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }
}
