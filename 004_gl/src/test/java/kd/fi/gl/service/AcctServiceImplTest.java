/*
 * Checks that AcctServiceImpl.getFormulaDef returns formula definitions and a catalog list that
 * includes "GL", with a Chinese formula name under the default language. After the request
 * language is switched to en_US, the English name must appear. The finally block restores the
 * original language so later tests are not affected.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.util.JSONUtils;
import org.junit.jupiter.api.Test;

/** Job 49: the formula definitions other apps fetch, in the caller's language. */
class AcctServiceImplTest {
    @Test
    void definitionsComeWithTheCatalogAndInEnglishForEnglishCallers() throws Exception {
        Lang before = RequestContext.get().getLang();
        try {
            // The reply is JSON cast to a map whose values are themselves JSON strings, so
            // contains() searches raw text.
            Map<String, String> zh = JSONUtils.cast(new AcctServiceImpl().getFormulaDef(), Map.class);
            assertTrue(zh.get("formula_def_list").contains("科目余额取数"));
            assertTrue(zh.get("formula_catalog_list").contains("\"GL\""));
            RequestContext.get().setLang(Lang.en_US);
            Map<String, String> en = JSONUtils.cast(new AcctServiceImpl().getFormulaDef(), Map.class);
            assertTrue(en.get("formula_def_list").contains("Account balance"));
        } finally {
            RequestContext.get().setLang(before);
        }
    }
}
