// Stand-in for the host platform: ISkillRunnable, written from its callers.
package kd.bos.ext.fi.fatvs.skilldata;

/** A data source of a digital-employee skill: fills the skill result for the context's time span. */
public interface ISkillRunnable {
    SkillRunResult pullData(SkillRunContext context);
}
