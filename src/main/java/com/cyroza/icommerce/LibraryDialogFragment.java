package com.cyroza.icommerce;

/**
 * Search prompt of the Library tab. The typed text goes to LibraryFragment.searchMedia.
 */
public class LibraryDialogFragment extends TextDialogFragment {

    @Override
    int titleId() {
        return R.string.search;
    }

    @Override
    void onText(String text) {
        ((LibraryFragment) getTargetFragment()).searchMedia(text);
    }
}
