package com.cyroza.icommerce;

/**
 * The Library tab's filter dialog: the same category and language spinners as
 * ResourcesDialogFragment, its button calling LibraryFragment.setFilter.
 */
public class CategoriesDialogFragment extends ResourcesDialogFragment {

    @Override
    void setFilter(String category, String language) {
        ((LibraryFragment) getTargetFragment()).setFilter(category, language);
    }
}
