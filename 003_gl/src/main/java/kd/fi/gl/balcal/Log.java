/*
 * Signed record counter that can be added to, subtracted from and negated in place. isZero reports
 * when the contributions cancel out.
 */
package kd.fi.gl.balcal;

//记录明细
public class Log {

	private int count= 0;

	public Log() {}

	public void add(Log data){
		count+=data.getCount();
	}
	public void subtract(Log data){
		count-=data.getCount();
	}
	public void negate(){
		count = -count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public boolean isZero(){
		return count == 0;
	}

    @Override
    public String toString() {
        return "count:" + count;
    }

}
