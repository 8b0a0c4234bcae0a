package com.ralnoro.dpro.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.HostInfoImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Variable replacement, the read-only pre-defined variables and the per-session copies of the
 * VariableManager.
 */
public class VariableManagerTest {

   /** A client-side manager: its controller has no client (so no provider). */
   private static VariableManager createManager() {
      Controller controller = (Controller) Proxy.newProxyInstance(VariableManagerTest.class.getClassLoader(),
            new Class[] { Controller.class }, (proxy, method, args) -> null);
      return new VariableManager(controller, new HostInfoImpl("host1", "10.0.0.1"), true);
   }

   @Test
   public void replaceVariables() {
      VariableManager vm = createManager();
      vm.setVariableValue("a", "A");
      vm.setVariableValue("b.c_1", "BC");
      // Every session method returns "/work/dir/c.xml"; the _contractDir, _contractFile and
      // _contract values asserted below are derived from it.
      vm.setContractSession((ContractSession) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { ContractSession.class }, (proxy, method, args) -> "/work/dir/c.xml"));

      assertEquals("A-BC", vm.replaceVariables("${a}-${b.c_1}"));
      assertEquals("x A y", vm.replaceVariables("x ${a} y"));
      // "$$" is an escape for one "$", so "$${a}" stays literal text and "$$5" becomes "$5".
      assertEquals("$", vm.replaceVariables("$$"));
      assertEquals("${a} costs $5", vm.replaceVariables("$${a} costs $$5"));
      // An undefined name is replaced by the text "null".
      assertEquals("null|A", vm.replaceVariables("${undefined}|${a}"));
      // An unclosed "${a" and a "$" not followed by "{" are left as they are.
      assertEquals("A ${a", vm.replaceVariables("${a} ${a"));
      assertEquals("$x a$", vm.replaceVariables("$x a$"));
      assertEquals("", vm.replaceVariables(""));
      assertNull(vm.replaceVariables(null));
      // _fs yields File.separator, so the expected text depends on the platform.
      assertEquals("host1" + File.separator + "10.0.0.1", vm.replaceVariables("${_hostName}${_fs}${_hostIPAddress}"));
      assertEquals("/work/dir c.xml /work/dir/c.xml", vm.replaceVariables("${_contractDir} ${_contractFile} ${_contract}"));

      // Setting a value to null is allowed; it then renders as "null".
      vm.setVariableValue("a", null);
      assertEquals("null", vm.replaceVariables("${a}"));
   }

   @Test
   public void preDefinedVariablesAreReadOnly() {
      VariableManager vm = createManager();
      // The first argument selects the read-only list; null means no name filter, and a fresh
      // manager has no writable variables.
      String[] preDefined = vm.getVariableNames(true, null);
      assertTrue(preDefined.length > 20);
      assertEquals(0, vm.getVariableNames(false, null).length);
      for (String name : preDefined) {
         // the contract handlers refuse these names before they try to set them
         assertTrue(name, DProUtil.isReadOnlyVariable(name));
         try {
            vm.setVariableValue(name, "x");
            fail(name + " was set");
         }
         catch (UnsupportedOperationException e) {
            // Every pre-defined name is refused with the same message pattern.
            assertEquals("The variable " + name + " is read-only.", e.getMessage());
         }
      }
      assertTrue(DProUtil.isValidWritableVariableName("a.b_1"));
      assertFalse(DProUtil.isValidWritableVariableName("_site"));
      assertFalse(DProUtil.isValidWritableVariableName("a b"));
   }

   @Test
   public void sessionCopiesKeepTheirOwnVariables() throws Exception {
      VariableManager global = createManager();
      // addAll takes name, value, name, value, ...
      global.addAll(new String[] { "g", "1", "h", "2" });
      global.addVariable("_site", "local", true);

      // The clone gets its own writable variables: its changes leave global's g at "1" and
      // global's s unset.
      VariableManager session = (VariableManager) global.clone();
      session.addAll(new String[] { "g", "changed", "s", "3" });

      // The session sees its own g and s, the global h and the read-only _site.
      assertEquals("changed 2 3 local", session.replaceVariables("${g} ${h} ${s} ${_site}"));
      assertEquals("1 2 null", global.replaceVariables("${g} ${h} ${s}"));
      assertArrayEquals(new String[] { "g", "h", "s" }, session.getVariableNames(false, null));
      // The pattern filters the names of read-only variables, here down to _site.
      assertArrayEquals(new String[] { "_site" }, session.getVariableNames(true, Pattern.compile("_s.*")));
      try {
         session.setVariableValue("_site", "other");
         fail("read-only _site was set");
      }
      catch (UnsupportedOperationException e) {
         // A refused set leaves the old value in place.
         assertEquals("local", session.getVariableValue("_site"));
      }
      try {
         // Unlike setVariableValue, which overwrote "a" above, addVariable refuses an existing
         // name and keeps its value.
         global.addVariable("g", "again", false);
         fail("g added twice");
      }
      catch (UnsupportedOperationException e) {
         assertEquals("1", global.getVariableValue("g"));
      }
   }
}
