package com.cyroza.icommerce;

/**
 * Search prompt of the Docs tab. The typed text goes to SharedFragment.searchMedia.
 */
public class SharedDialogFragment extends TextDialogFragment {

    @Override
    int titleId() {
        return R.string.search;
    }

    @Override
    void onText(String text) {
        ((SharedFragment) getTargetFragment()).searchMedia(text);
    }
}
