// Stand-in for the host platform: SkillRunResult, written from its callers.
package kd.bos.ext.fi.fatvs.skilldata;

public class SkillRunResult {
}
