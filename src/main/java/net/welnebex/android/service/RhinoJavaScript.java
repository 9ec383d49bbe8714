/*
 * Wraps one Rhino context and one global scope in which survey, section and preprocessor scripts
 * are evaluated. All calls share the same scope, so definitions from surveyInit stay visible to
 * later section scripts.
 */
package net.welnebex.android.service;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

import org.json.JSONArray;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/*
 * Evaluates survey and section logic scripts with Rhino.
 * Section logic defines functions named logic_<section number> which are
 * called with the survey and the responses and return an object with the id
 * of the next section.
 */

public class RhinoJavaScript {
	private Context context;
	private Scriptable globalScope;

	public RhinoJavaScript() {
		// Context.enter binds the context to the calling thread; optimization level -1 makes Rhino
		// interpret scripts.
		context = Context.enter();
		context.setOptimizationLevel(-1);
		context.setLanguageVersion(Context.VERSION_1_7);
		
		globalScope = context.initStandardObjects();
	}

	@Override
	protected void finalize() {
		Context.exit();
	}

	public void surveyInit(String surveyLogic) throws Exception {			
		context.evaluateString(globalScope, surveyLogic, "surveyLogic", 1, null);		
	}

	public int sectionInit(String sectionLogic, int currentSection, String surveyString, String responseString) throws Exception {
		Scriptable scriptable = (Scriptable) context.evaluateString(globalScope, sectionLogic, "sectionLogic", 1, null);

		// Sections count from zero here while the function names count from one: currentSection 0
		// calls logic_1.
		String logicFuncName = "logic_" + (currentSection + 1);
		BaseFunction objFunc = (BaseFunction) globalScope.get(logicFuncName, globalScope);
		// The survey string is wrapped in single quotes; the response string is passed unchanged.
		String[] args = new String[]{'\'' + surveyString + '\'', responseString};		
		
		ScriptableObject objResult = (ScriptableObject)objFunc.call(context, objFunc.getParentScope(), null, args);		
		// Rhino hands back JavaScript numbers as Double, so an id of 3 arrives as 3.0 and intValue
		// gives 3.
		Double Res = (Double) objResult.get("id", objResult);			
		return Res.intValue();	
	}

	public String execPreprocessor(String preprocessor, Survey survey, Section sec) throws Exception {
		BaseFunction sectLogObj = (BaseFunction) context.evaluateString(globalScope, preprocessor, "sectionLogic", 1, null);	

		JSONArray surveys = new JSONArray();
		surveys.put(survey.toJSONObj());
		String[] args = new String[]{surveys.toString(), survey.getResponse().toString()};

		String objResult = (String)sectLogObj.call(context, sectLogObj.getParentScope(), null, args);		

		// A null result from the script becomes an empty string.
		return (null != objResult) ? objResult : "";
	}

}
