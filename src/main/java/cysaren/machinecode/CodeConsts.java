/*
 * Integer constants shared by the code generators: slot numbers built on DATAREF, a few literal
 * codes, exception kinds and method flag bits. Most slots are derived from a base, so changing
 * DATAREF moves them all, but the literal ones such as FINDCLASS and 801 and 802 stay put.
 */
package cysaren.machinecode;

public interface CodeConsts
{
    int DATAREF = 0;
    int OBJECTMETHODS = (3 + DATAREF);
    /**
     * Only the sign bit is set, so the value equals Integer.MIN_VALUE.
     */
    int FIELDREF = (1 << 31);

    int FINDCLASS = 164; // Find and cache a class.
    int INVOKEJAVAMETHOD = 169;
    int INVOKEJAVAMETHODSYNC = 170;
    int MONITORENTER = 175;
    int MONITOREXIT = 176;
    int NEWOBJECT = 185;
    int INSTANCE = 186;

    /**
     * With DATAREF at 0 this is 512, and PRINTF follows at 513.
     */
    int BZERO = DATAREF + 128 * 4;
    int PRINTF = BZERO + 1;

    /**
     * This is 768, and the chain that follows runs one apart up to CONVERTFLOATTOLONG at 789.
     * Adding more than ten entries would reach 800 and clash with REPORTCOUNTER.
     */
    int LONGMUL = DATAREF + 192 * 4;
    int LSHIFTLONG = LONGMUL + 1;
    int RSHIFTLONG = LSHIFTLONG + 1;
    int RSHIFTULONG = RSHIFTLONG + 1;
    int RESOLVEFIELD = RSHIFTULONG + 1;
    int REMDOUBLE = RESOLVEFIELD + 1;
    int REMFLOAT = REMDOUBLE + 1;
    int REMINT = REMFLOAT + 1;
    int INTDIV = REMINT + 1;
    int LONGDIV = INTDIV + 1;
    int SETTHROWOBJECT = LONGDIV + 1;
    int GETKNOWNXCEPT = SETTHROWOBJECT + 1;
    int RESOLVECLASS = GETKNOWNXCEPT + 1;
    int FINDINTERFACE = RESOLVECLASS + 1;
    int REMLONG = FINDINTERFACE + 1;
    int CONVERTDOUBLETOLONG = REMLONG + 1;
    int CONVERTFLOATTOINT = CONVERTDOUBLETOLONG + 1;
    int DEBUGPRINTSTACK = CONVERTFLOATTOINT + 1;
    int MULTIARRAYALLOC = DEBUGPRINTSTACK + 1;
    int CONVERTDOUBLETOINT = MULTIARRAYALLOC + 1;
    int ARRAYALLOC = CONVERTDOUBLETOINT + 1;
    int CONVERTFLOATTOLONG = ARRAYALLOC + 1;

    int REPORTCOUNTER = DATAREF + 200 * 4;
    /**
     * These two literals sit directly after REPORTCOUNTER, which is 800.
     */
    int NETAPP_PREEMPT_FLAG = 801;
    int NETAPP_PREEMPT_PROC = 802;

    int THREADSWITCH = DATAREF + 214 * 4;

    /**
     * Six distinct exception kinds, numbered 0 through 5.
     */
    int ARITHEXC = 0;
    int ARRAYEXC = 1;
    int CLASSCASTEXC = 2;
    int NEGARRAYEXC = 3;
    int NULLPOINTEXC = 4;
    int ARRAYSTOREEXC = 5;

    int METHOD_FLAG_BITS = 5;
    /**
     * With five flag bits this is 31 (0x1F).
     */
    int FLAG_MASK = ((((int) 1) << METHOD_FLAG_BITS) - 1); // Selects the
						// flags held in the
						// low bits.
}
