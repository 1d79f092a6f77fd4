// Stand-in for the search dialog library (served by no registry here): only what the app calls.
package ir.mirrajabi.searchdialog.core;

import java.util.ArrayList;

public interface FilterResultListener<T> {
    void onFilter(ArrayList<T> items);
}
