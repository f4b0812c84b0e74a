/*
 * Base bundle of description and parameter-name texts for ScriptActionDelegateFactoryMBean. Each
 * key starts with the member name. For operations, the parameter types follow with dots replaced
 * by underscores and parts joined by double underscores. This is how the two addScriptFileRef
 * overloads get separate keys: __java_lang_String versus __java_lang_String__int. The key then
 * ends with __descr, or with __param_N__name or __param_N__descr, where N is the zero-based
 * parameter position. Locale subclasses are empty and inherit these entries.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class ScriptActionDelegateFactoryMBeanResource extends ListResourceBundle {

    /**
     * Returns the shared static array itself; ListResourceBundle reads it on first lookup to build
     * its map.
     */
    @Override
    public Object[][] getContents() { return contents; }

    static final Object[][] contents = {
/* 0 */ {"ScriptActionDelegateFactoryMBean__descr", "InfoDelegateFactory that calls a specified script before and "
            + "after logging and/or e-mailing the parent Summary or NotificationHandler MBean would normally "
            + "perform. The script can be specified by a text string(via the Script attribute) and/or by one "
            + "or more files. The files are evaluated first (and in order) followed by the string, if one is "
            + "specified."},
/* 1 */ {"addScriptFileRef__java_lang_String__descr", "Add a script file to the list of those referenced"},
/* 2 */ {"addScriptFileRef__java_lang_String__int__descr", "Add a script file to the list of those referenced at the specified index"},
/* 3 */ {"addScriptFileRef__java_lang_String__int__param_0__descr", "URL, file, or resource reference of script to add"},
/* 4 */ {"addScriptFileRef__java_lang_String__int__param_0__name", "scriptFileRef"},
/* 5 */ {"addScriptFileRef__java_lang_String__int__param_1__descr", "Index at which to insert the new reference"},
/* 6 */ {"addScriptFileRef__java_lang_String__int__param_1__name", "index"},
/* 7 */ {"addScriptFileRef__java_lang_String__param_0__descr", "URL, file, or resource reference of script to add"},
/* 8 */ {"addScriptFileRef__java_lang_String__param_0__name", "scriptFileRef"},
/* 9 */ {"assignScript__java_lang_String__descr", "Assign new string to Script attribute; NOTE: the UI control used by some JMX consoles here will unfortunately filter out line separators"},
/* 10 */ {"assignScript__java_lang_String__param_0__descr", "Text of script to assign Script attribute to"},
/* 11 */ {"assignScript__java_lang_String__param_0__name", "script"},
/* 12 */ {"clearScriptFileRefs__descr", "Remove all script file references"},
/* 13 */ {"getAvailableScriptEngines__descr", "All available compatible scripting engines"},
/* 14 */ {"getRefreshIntervalSeconds__descr", "Interval between checks for updates to any referenced script files"},
/* 15 */ {"getScriptEngineShortName__descr", "Short name of scripting engine to use; must be javax.script compatible and implement javax.script.Invocable"},
/* 16 */ {"getScriptException__descr", "Exception associated with evaluating Script attribute"},
/* 17 */ {"getScriptFileRefs__descr", "Information on script files currently referenced"},
/* 18 */ {"getScript__descr", "Script string represented as an array of strings for readability in common JMX consoles"},
/* 19 */ {"refresh__descr", "Checks for updates to any referenced script files; if any have been updated, the script is re-evaluated"},
/* 20 */ {"removeScriptFileRef__int__descr", "Remove the script file reference at the specified index"},
/* 21 */ {"removeScriptFileRef__int__param_0__descr", "Index of file reference to remove"},
/* 22 */ {"removeScriptFileRef__int__param_0__name", "index"},
/* 23 */ {"setRefreshIntervalSeconds__int__descr", "Interval between checks for updates to any referenced script files"},
/* 24 */ {"setRefreshIntervalSeconds__int__param_0__name", "refreshIntervalSeconds"},
/* 25 */ {"setScriptEngineShortName__java_lang_String__descr", "Short name of scripting engine to use; must be javax.script compatible and implement javax.script.Invocable"},
/* 26 */ {"setScriptEngineShortName__java_lang_String__param_0__name", "scriptEngineShortName"},
/* 27 */ {"setScriptFileRef__java_lang_String__int__descr", "Change the script file reference at the specified index"},
/* 28 */ {"setScriptFileRef__java_lang_String__int__param_0__descr", "New script URL, file, or resource reference"},
/* 29 */ {"setScriptFileRef__java_lang_String__int__param_0__name", "scriptFileRef"},
/* 30 */ {"setScriptFileRef__java_lang_String__int__param_1__descr", "Index of file reference to change"},
/* 31 */ {"setScriptFileRef__java_lang_String__int__param_1__name", "index"},
    };
}
