package me.yokeyword.fragmentation;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement of the Fragmentation library's SupportFragment, written for this project.
 * The SupportFragments of the activity's androidx FragmentManager form a stack in one container,
 * in the order they were added: start adds a fragment and hides the top one, pop removes the top
 * one and shows the one below again (onHiddenChanged(false)). Transactions allow state loss, as
 * the app also navigates while its activity is in the background, and are not animated.
 */
public class SupportFragment extends Fragment {

    public static final int STANDARD = 0;
    public static final int SINGLETASK = 2;

    protected FragmentActivity _mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _mActivity = (FragmentActivity) context;
    }

    /** Back press while this fragment is on top; true when it was handled here. */
    public boolean onBackPressedSupport() {
        return false;
    }

    /**
     * Puts {@code to} on top in this fragment's container, at once. SINGLETASK: when a fragment of
     * the same class is already in the stack, the fragments above it are removed instead and
     * {@code to} is dropped.
     */
    public void start(SupportFragment to, int launchMode) {
        FragmentManager fm = getParentFragmentManager();
        fm.executePendingTransactions();
        List<SupportFragment> stack = stack(fm);
        SupportFragment old = launchMode == SINGLETASK ? find(stack, to.getClass()) : null;
        FragmentTransaction ft = fm.beginTransaction();
        // The found fragment gets nothing from to in this stub, whereas Fragmentation's SINGLETASK
        // hands the arguments of to to the existing fragment's onNewBundle.
        if (old != null) {
            for (int i = stack.indexOf(old) + 1; i < stack.size(); i++) ft.remove(stack.get(i));
            ft.show(old);
        } else {
            ft.add(getId(), to).hide(stack.get(stack.size() - 1));
        }
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /** Removes the top fragment of the stack; the FragmentManager runs it right after this call. */
    public void pop() {
        pop(getParentFragmentManager());
    }

    static void pop(FragmentManager fm) {
        List<SupportFragment> stack = stack(fm);
        if (stack.size() > 1) {
            fm.beginTransaction().remove(stack.get(stack.size() - 1))
                    .show(stack.get(stack.size() - 2)).commitAllowingStateLoss();
        }
    }

    static List<SupportFragment> stack(FragmentManager fm) {
        List<SupportFragment> stack = new ArrayList<>();
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SupportFragment) stack.add((SupportFragment) f);
        }
        return stack;
    }

    static <T extends SupportFragment> T find(List<SupportFragment> stack, Class<T> cls) {
        for (SupportFragment f : stack) {
            if (f.getClass() == cls) return cls.cast(f);
        }
        return null;
    }
}
