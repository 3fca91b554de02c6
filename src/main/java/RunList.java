/*
 * Stores one integer per row, such as a row height, as a Vector of Runs that each cover
 * consecutive rows with the same value, kept in row order and covering rows 0 to total - 1.
 * setTotal grows or truncates the rows, splitAndSet changes one row by shrinking, splitting or
 * merging runs, and positionOf and rowAt convert between rows and positions by summing count times
 * value.
 */
import java.util.Vector;

class RunList extends Vector {
	int total;	
	/** assumes a valid index */
	int getValue(int index) {
		return ((Run)elementAt(indexOfRun(index))).value;
	}
	
	/**
	 * Shrinking cuts the run holding the new last row and drops later runs; growing extends the
	 * last run when it already has defaultValue, otherwise appends a new run.
	 */
	void setTotal(int newTotal,int defaultValue) {
		int oldTotal=total;
		total=newTotal;
		if(total==0) {
			removeAllElements();
			return;
		}
		if(total<oldTotal) {
			// truncate values
			int index=indexOfRun(total-1);
			Run run=(Run)elementAt(index);
			// The run now ends at the last row, so its count is total - start.
			run.count=total-(run.start+1)+1; 
			if(index<size()) {
				for(int i=size()-1;i>index;i--) {
					removeElementAt(i);
				}
			}
		} else if(total>oldTotal) {
			// see if there's an extra run available to append
			if(oldTotal==0) {
				addElement(new Run(0,newTotal,defaultValue));
				return;
			}
			Run run=(Run)elementAt(size()-1);
			if(run.value==defaultValue) {
				run.count+=total-oldTotal;
			} else {
				addElement(new Run(oldTotal,total-oldTotal,defaultValue)); // add a blank run
			}
	} 	}
	
	/**
	 * With runs [0,3,10] and [3,2,20], position 35 is past 30, so the result is 3 + (35 - 30 + 20)
	 * / 20 = 4; the result is one past the zero-based row, and 0 when the position lies beyond
	 * every run or the list is empty.
	 */
	int rowAt(int position) {
		int returnVal=0;
		if(size()>0) {
			int sum=0;
			for(int i=0;i<size();i++) {
				Run r=(Run)elementAt(i);
				if(position<=sum+r.count*r.value) {
					returnVal=r.start+(position-sum+r.value)/r.value;
					break;
				}
				sum+=r.count*r.value;
			}
		}
		return Math.min(returnVal,total); 
	}
	
	/** returns the start row number of the first run with that value. */
	int startOfValue(int value) {
		int val=-1;
		for(int i=0;i<size();i++) {
			Run r=(Run)elementAt(i);
			if(r.value==value) {
				val= r.start;
				break;
			}
		}
		return val;
	}
	
	int getTotal() {
		return total;
	}
	
	int weightedSum() {
		int total=0;
		for(int i=0;i<size();i++) {
			Run r=(Run)elementAt(i);
			total+=r.value*r.count;
		}
		return total;
	}
	
	void setUniformValue(int value) {
		// An empty list stays empty.
		if(size()>0)
		if(size()==1) {
			((Run)elementAt(0)).value=value;
		} else {
			removeAllElements();
			addElement(new Run(0,total,value));
	} }
	
	int indexOfRun(int i) {
		return indexOfRunFrom(i,0);
	}
	
	/** Returns the position of this row's value as measured from row 0 */
	int positionOf(int i) {
		// Gives the bottom edge of the row: with runs [0,3,10] and [3,2,20], row 4 gives (4 - 3 +
		// 1) * 20 + 30 = 70.
		int index=indexOfRun(i);
		Run r=(Run)elementAt(index);
		int position=((i-r.start)+1)*r.value;
		if(index>0) {
			for(int j=0;j<index;j++) {
				Run r1=(Run)elementAt(j);
				position+=r1.value*r1.count;
			}
			return position;
		} else {
			return position;
		}
	} 
	
	public RunList(int total, int defaultValue) {
		super(0,10);
		this.total=total;
		if(total>0) {
			addElement(new Run(0,total,defaultValue));
		}
	}
	
	private void splitAndSet(int runIndex,int row,int value) {
		Run rp=(Run)elementAt(runIndex); // possibly split this run
		// Setting a row to the value it already has changes nothing.
		if(rp.value!=value) {
			Run pred=null;
			Run succ=null;
			if(rp.count>1) {
				// A first row moves into the previous run when that has the same value, otherwise
				// becomes its own run before this one.
				if(row==rp.start) {
					pred=null;
					succ=null;
					if(runIndex>0) {
						pred=(Run)elementAt(runIndex-1);
					}
					if(pred!=null&&pred.value==value) {
						pred.count++;
						rp.start++;
						rp.count--;
					} else {
						insertElementAt(new Run(row,1,value),runIndex);
						rp.start++;
						rp.count--;
					}
				} else if(row==rp.start+rp.count-1) {
					if(runIndex+1<size()) {
						succ=(Run)elementAt(runIndex+1);
					}
					if(succ!=null&&succ.value==value) {
						rp.count--;
						succ.start--;
						succ.count++;
					} else {
						rp.count--;
						insertElementAt(new Run(row,1,value),runIndex+1);
				   }
				} else {
					// A middle row splits the run in three, so setting row 2 of [0,5,10] to 20
					// gives [0,2,10], [2,1,20] and [3,2,10].
					removeElement(rp);
					insertElementAt(new Run(rp.start,row-rp.start,rp.value),runIndex);
					insertElementAt(new Run(row,1,value),runIndex+1);
					insertElementAt(new Run(row+1,rp.count-(row-rp.start)-1,rp.value),runIndex+2);
				}
			} else { // single-row run: merge with neighbours of the same value
				pred=null;
				succ=null;
				if(runIndex>0) {
					pred=(Run)elementAt(runIndex-1);
				}
				if(runIndex+1<size()) {
					succ=(Run)elementAt(runIndex+1);
				}
				if(pred!=null&&pred.value==value) {
					pred.count++;
					removeElement(rp);
					// When both neighbours match, all three runs join into the previous one.
					if(succ!=null&&succ.value==value) {
						pred.count+=succ.count;
						removeElement(succ);
					}
				} else if(succ!=null&&succ.value==value) {
					succ.start--;
					succ.count++;
					removeElement(rp);
				} else {
					rp.value=value;
	} } }	}
	
	/** Sets count rows to 'value', starting at start and advancing by step. */
	void setRange(int start, int step, int count, int value) {
		int row=start;	
		int lastRun=indexOfRun(row);
		for(int i=0;i<count;i++) {
			splitAndSet(lastRun,row,value);
			if(i<count-1) {
				row+=step;
				// Splitting and merging shift run indexes, so the search for the next row resumes
				// one run before the last one.
				lastRun=indexOfRunFrom(row,Math.max(0,lastRun-1));
	} }	}
		
	/** sets a single row to 'value' */
	void setValueAt(int row,int value){
		splitAndSet(indexOfRun(row),row,value);
	}
	
	int lastRowOfValue(int value) {
		int val=-1;
		for(int i=size()-1;i>=0;i--) {
			Run r=(Run)elementAt(i);
			if(r.value==value) {
				val= r.start+r.count-1;
				break;
			}
		}
		return val;
	}

	
	int indexOfRunFrom(int row, int startRun) {
		// A row held by no run gives 0, the same as a row in the first run.
		int lastIndex=0;
		for(int i=startRun;i<size();i++) {
			Run r=(Run)elementAt(i);
			if(row>=r.start&&row< r.start+r.count) {
				lastIndex=i;
				break;
			}
		}
		return lastIndex;
}	}
