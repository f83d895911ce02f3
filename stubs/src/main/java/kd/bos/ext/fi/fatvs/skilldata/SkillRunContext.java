// Stand-in for the host platform: SkillRunContext, written from its callers.
package kd.bos.ext.fi.fatvs.skilldata;

public class SkillRunContext {
}
