/*
 * Loads two JSON formula resources through the thread's context class loader and returns them as
 * one JSON object string. The formula definition list comes from a language-specific resource,
 * while the catalog list always comes from the same resource. The two strings are put into the map
 * only together.
 */
package kd.fi.gl.service;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

public class AcctServiceImpl implements AcctService {
    @Override
    public String getFormulaDef() throws ParseException, IOException {

        InputStream formula_def_list = null;
        String formula_def = "";
        InputStream formula_catalog_list = null;
        String formula_catalog = "";

        try {
            // Only the en_US language selects the English definition file; every other language
            // falls back to the default file.
            if (Lang.en_US.equals(Lang.get()))
                formula_def_list = Thread.currentThread().getContextClassLoader()
                        .getResourceAsStream("resources/rpt_formulas_list.en_US.json");
            else formula_def_list = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("resources/rpt_formulas_list.json");
            // A missing resource leaves the string empty, which later drops both entries from the
            // result.
            if (formula_def_list != null) {
                formula_def = IOUtils.toString(formula_def_list);
            }
        } finally {
            if (formula_def_list != null) {
                formula_def_list.close();
            }
        }

        try {
            formula_catalog_list = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("resources/rpt_formulas_catalog_list.json");
            if (formula_catalog_list != null) {
                formula_catalog = IOUtils.toString(formula_catalog_list);
            }
        } finally {
            if (formula_catalog_list != null) {
                formula_catalog_list.close();
            }
        }

        Map<String, String> configMap = new HashMap<String, String>();
        // If either string is empty, neither key is added, and the method returns the
        // serialization of an empty map rather than null.
        if (StringUtils.isNotEmpty(formula_def) && StringUtils.isNotEmpty(formula_catalog)) {
            configMap.put("formula_catalog_list", formula_catalog);
            configMap.put("formula_def_list", formula_def);
        }

        return JSONUtils.toString(configMap);
    }

}
