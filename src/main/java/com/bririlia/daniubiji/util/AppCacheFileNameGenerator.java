package com.bririlia.daniubiji.util;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.util.regex.Pattern;

/** File name generator that strips the query string from the URI before hashing it, so the same
 * image with a different query string maps to the same cache file. */
public class AppCacheFileNameGenerator implements FileNameGenerator {
  @Override public String generate(String imageUri) {
    if (Pattern.compile("^https?:").matcher(imageUri).find()) {

    }
    // Everything from the first '?' to the end is dropped before hashing, so "a.jpg?x=1" and
    // "a.jpg?x=2" share one file name.
    return String.valueOf(imageUri.replaceAll("\\?.*$", "").hashCode());
  }
}
