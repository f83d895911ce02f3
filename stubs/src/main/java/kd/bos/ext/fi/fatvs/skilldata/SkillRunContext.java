// Stand-in for the host platform: SkillRunContext, written from its callers.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;

/** One run of a skill: its number, the time span and the result to fill. */
public class SkillRunContext {
    private final String skillNum;
    private final Date startTime;
    private final Date endTime;
    private final SkillRunResult skillResult = new SkillRunResult();

    public SkillRunContext(String skillNum, Date startTime, Date endTime) {
        this.skillNum = skillNum;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getSkillNum() { return skillNum; }
    public Date getStartTime() { return startTime; }
    public Date getEndTime() { return endTime; }
    public SkillRunResult getSkillResult() { return skillResult; }
}
