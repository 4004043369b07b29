package com.cyroza.icommerce;

/**
 * Search prompt for the contacts to share with. The typed text goes to ShareFragment.searchContacts.
 */
public class ShareDialogFragment extends TextDialogFragment {

    @Override
    int titleId() {
        return R.string.search;
    }

    @Override
    void onText(String text) {
        ((ShareFragment) getTargetFragment()).searchContacts(text);
    }
}
