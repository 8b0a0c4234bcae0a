/*
 * Tests file-set matching and name mappers against a fixed tree of empty files, built afresh under
 * a temporary folder before each test. The helper files builds a set rooted at that folder from
 * include and exclude patterns and renders the matched relative names as one bracketed string.
 * Each assertion therefore checks the whole result, its order included, and the expected names
 * appear in alphabetical order. The mapper test runs names through MapperUtil.applyMappers, with
 * glob and regex mappers alone and chained, and checks the exact messages for rejected glob
 * patterns.
 */
package com.ralnoro.dpro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.dpro.provider.ProviderFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The include/exclude matching of file sets, and the glob and regex mappers
 * that Copy, Zip and Unzip apply to names.
 */
public class PatternSetAndMapperTest {

   /**
    * The rule gives every test a new empty folder and deletes it afterwards, so files that one
    * test adds never reach another.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private String root;

   @Before
   public void makeTree() throws IOException {
      root = tmp.getRoot().getPath();
      // Many expected strings below list these ten files exactly, so adding or renaming one here
      // changes most assertions.
      String[] files = { "a.txt", "b.txt", "c.log", "ab.txt", "sub/s.txt", "sub/s.log", "sub/deep/d.txt",
            "sub2/t.txt", "skip/k.txt", "skip/deeper/k2.txt" };
      for (String f : files) {
         File file = new File(tmp.getRoot(), f);
         // Parents such as sub/deep and skip/deeper must exist first, or createNewFile fails with
         // an IOException.
         file.getParentFile().mkdirs();
         file.createNewFile();
      }
   }

   /**
    * Includes come as an array because only the last parameter can be varargs; the excludes take
    * that place.
    */
   private String files(String[] includes, String... excludes) throws Exception {
      FileSetImpl set = new FileSetImpl(root, ProviderFactory.PROVIDER_LOCAL, "fs");
      for (String p : includes) {
         set.addIncludePattern(p);
      }
      for (String p : excludes) {
         set.addExcludePattern(p);
      }
      FileCollection fc = set.getMatchingFiles();
      String[] names = new String[fc.getSize()];
      for (int i = 0; i < names.length; i++) {
         names[i] = fc.get(i);
      }
      // Arrays.toString yields the "[a, b]" form used by every expected string.
      return Arrays.toString(names);
   }

   private static String[] in(String... patterns) {
      return patterns;
   }

   @Test
   public void fileSetsMatchIncludesLessExcludes() throws Exception {
      // With no include pattern, all ten files match.
      assertEquals("no include takes every file", "[a.txt, ab.txt, b.txt, c.log, skip/deeper/k2.txt, skip/k.txt, sub/deep/d.txt, sub/s.log, sub/s.txt, sub2/t.txt]",
            files(in()));
      // A single * does not cross a slash, so sub/s.txt and the other nested .txt files are not
      // matched.
      assertEquals("* stays in its directory", "[a.txt, ab.txt, b.txt]", files(in("*.txt")));
      assertEquals("? is one character", "[a.txt, b.txt]", files(in("?.txt")));
      assertEquals("[sub/deep/d.txt, sub/s.log, sub/s.txt]", files(in("sub/**")));
      assertEquals("[skip/deeper/k2.txt, sub/deep/d.txt]", files(in("**/deep/*.txt", "s*/deep*/*.txt")));
      assertEquals("[sub/deep/d.txt, sub2/t.txt]", files(in("sub*/*/d.txt", "sub2/*")));
      // c.log matches two of the patterns yet appears once, so overlapping includes add no
      // duplicates.
      assertEquals("[c.log, sub/s.log]", files(in("*.log", "sub/*.log", "c.log")));

      assertEquals("[ab.txt, b.txt]", files(in("*.txt"), "a.txt"));
      assertEquals("[c.log, sub/deep/d.txt, sub/s.log, sub/s.txt, sub2/t.txt]", files(in(), "skip/**", "*.txt"));
      assertEquals("[a.txt, ab.txt, b.txt, c.log, sub/s.log, sub/s.txt, sub2/t.txt]", files(in(), "**/deep*/**", "skip/*"));
      assertEquals("[a.txt, ab.txt, b.txt, c.log, sub2/t.txt]", files(in(), "**/s.*", "**/k*.txt", "**/d.txt"));
   }

   @Test
   public void doubleStarMatchesZeroOrMoreFolders() throws Exception {
      // These extra files exist only in this test's folder.
      new File(tmp.getRoot(), "sub/deep/sub").mkdir();
      for (String f : new String[] { "sub/z.txt", "sub/deep/sub/z.txt" }) {
         new File(tmp.getRoot(), f).createNewFile();
      }
      assertEquals("[sub/s.txt]", files(in("sub/**/s.txt")));
      // The pattern matches both at the top level (sub/z.txt) and below sub/deep.
      assertEquals("[sub/deep/sub/z.txt, sub/z.txt]", files(in("**/sub/z.txt")));
   }

   private static Mapper mapper(int type, String from, String to) {
      Mapper m = new MapperImpl(type);
      m.setFrom(from);
      m.setTo(to);
      return m;
   }

   private static String map(String name, Mapper... mappers) throws Exception {
      return MapperUtil.applyMappers(name, mappers);
   }

   @Test
   public void mappersRewriteNamesInTurn() throws Exception {
      assertEquals(Mapper.TYPE_REGEX, MapperUtil.getMapperType("regex"));
      // Mapper type names are case-sensitive, so "Glob" is not recognised.
      assertEquals(Mapper.TYPE_INVALID, MapperUtil.getMapperType("Glob"));

      Mapper glob = mapper(Mapper.TYPE_GLOB, "*.txt", "*.bak");
      assertEquals("dir/a.bak", map("dir/a.txt", glob));
      assertEquals("a.log", map("a.log", glob));
      assertEquals("a glob without * renames", "dir/new.txt", map("dir/old.txt", mapper(Mapper.TYPE_GLOB, "old", "new")));
      // Without a *, the from text is matched literally, not as a regex (the "." matches only a
      // dot), and "$1" is inserted as plain text.
      assertEquals("a glob without * is literal text", "axb-$1.txt", map("axb-a.b.txt", mapper(Mapper.TYPE_GLOB, "a.b", "$1")));

      Mapper regex = mapper(Mapper.TYPE_REGEX, "^sub/(\\w+)", "flat-$1");
      assertEquals("flat-c.txt", map("sub/c.txt", regex));
      assertEquals("in order", "flat-c.bak", map("sub/c.txt", glob, regex));
      // A regex mapper replaces only the first match: "a-a.txt" becomes "b-a.txt".
      assertEquals("only the first match", "b-a.txt", map("a-a.txt", mapper(Mapper.TYPE_REGEX, "a", "b")));

      // Each pair breaks one glob rule; messages holds the expected text at the same index.
      String[][] bad = { { "*a*", "x" }, { "a*", "*x*" }, { "a", "x*" } };
      String[] messages = { "The from pattern of a glob mapper may contain at most one * character.",
            "The to pattern of a glob mapper may contain at most one * character.",
            "The to pattern x* of a glob mapper contains a * character, but its from pattern a does not." };
      for (int i = 0; i < bad.length; i++) {
         try {
            map("abc", mapper(Mapper.TYPE_GLOB, bad[i][0], bad[i][1]));
            // fail throws an AssertionError, which is not an Exception, so the catch below cannot
            // swallow it.
            fail("accepted " + bad[i][0] + " -> " + bad[i][1]);
         }
         catch (Exception e) {
            assertEquals(messages[i], e.getMessage());
         }
      }
   }
}
