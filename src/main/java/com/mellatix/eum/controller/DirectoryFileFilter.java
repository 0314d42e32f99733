/*
 * Passes only directories when used as a filter for listing files.
 */
package com.mellatix.eum.controller;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        // Plain files and paths that don't exist both give false.
        return file.isDirectory();
    }

};
