/*
 * One renamed SSA version of an assignable variable, printed as the original name plus a numeric
 * label; lookups of the current replacement and definition pops go to that original.
 */
package cysaren.ssakit;

class ReplacementSSAVariable extends SSAVariable {
	private AssignableVariable original;
	private int label;
	
	ReplacementSSAVariable( Writer writer, AssignableVariable original, int label ) {
		super( writer );
		this.original =  original;
		this.label	=  label;
	}
	
	public String getName() {
		return( original+"_"+label );
	}
	
	SSAVariable currentReplacement() {
		return( original.currentReplacement() );
	}
	
	void popSSADef() {
		original.popSSADef();
	}
}
