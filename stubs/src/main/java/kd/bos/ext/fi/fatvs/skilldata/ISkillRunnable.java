// Stand-in for the host platform: ISkillRunnable, written from its callers.
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {
}
