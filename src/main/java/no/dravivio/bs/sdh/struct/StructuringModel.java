/*
 * Builds the structuring model as linked attributes that read and change an SDH structure through
 * the structure manager of the root's NE. The root MOID is the key. The structure attribute loads
 * the original for it on first read and keeps the edited copy. The target attribute offers levels
 * derived from the NE and the root point's CBKLM or DCBKLM bytes, and applies a chosen level in
 * place. Reading the XC and NIM summaries writes the flags used by the engine's state check.
 * Committing applies the edited structure with the summary step's removal flag.
 */
package no.dravivio.bs.sdh.struct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.InOrderAxxEnumConstraint;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.DCBKLM;
import no.dravivio.im.common.StructureManagerMBean;
import no.dravivio.im.common.struct.CommonAbstractStructurePoint;
import no.dravivio.im.common.struct.Structure;
import no.dravivio.im.common.struct.StructureTargetMismatchException;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

public class StructuringModel extends WFModel {


    public StructuringModel() throws MBeanException {
        super();
    }


    /**
     * Attribute for selection of SDH structure
     */
    private class StructureAtt extends Committable {

        /**
         * The root supplies the MOID whose structure is loaded. The remove attribute supplies the
         * Boolean that is copied into the structure at commit.
         */
        ModelAttribute root;
        /**
         * modStruct is the user's edited structure and takes priority over origStruct, the
         * original loaded lazily from the manager. A null modStruct means there is nothing to
         * commit.
         */
        Structure modStruct;
        Structure origStruct;
        ModelAttribute remove;


        public StructureAtt(String name, String actGroup, ModelAttribute root, ModelAttribute remove) {
            super(name, actGroup, null);
            this.root = root;
            this.remove = remove;
        }


        /**
         * Applies the edited structure through the manager of the NE that owns its originating
         * MOID, and writes any failure text to the feedback. Returns true on success or when there
         * is no edit. Returns false when one of the three caught exceptions occurs. Progress is
         * set to 100 in every path.
         */
        public boolean commit(IStatusFeedback fb) {
            boolean rc = false;

            if (null != modStruct) {
                // The removal choice is read at commit time, so the latest value from the summary
                // step is the one that gets applied.
                Boolean removexcs = (Boolean)remove.getValue();
                modStruct.setRemoveXcs(removexcs);
                StructureManagerMBean sm = (StructureManagerMBean) IMLookup.getSdhStructureManager(IMLookup.getNeMoid(modStruct.getOriginatingMoid()));

                try {
                    sm.applyStructure(modStruct.getOriginatingMoid(), modStruct, fb);
                    rc = true;
                } catch (AttributesOperationException aoe) {
                    fb.setStatusText("\n" + aoe.getMsg().getMsg());
                    // The hint is added only when removal was off, because turning it on is the
                    // way out it suggests.
                    if (! removexcs.booleanValue()) {
                        fb.setStatusText("\nHint: try to enable 'Remove existing XCs and NIMs' in step 3.\n");
                    }

                } catch (SystemException se) {
                    fb.setStatusText("\nFailed to commit due to SystemException:\n");
                    fb.setStatusText(se.getMessage());
                    fb.setStatusText("\n");
                    if (log.isDebugEnabled()) log.debug("Structure commit failure.", se);
                } catch (StructureTargetMismatchException e) {
                    fb.setStatusText("Failed to apply: structure mismatch!");
                    fb.setStatusText("\n");
                }

                fb.setStatusProgress(100);
            } else {
                fb.setStatusProgress(100);
                fb.setStatusText("No change to commit.");
                rc = true;
            }
            return rc;
        }


        /**
         * Unlike getValue, this never queries the manager. It returns the edit if there is one,
         * else the original if it is already loaded, else null.
         */
        public Structure getStructure() {
            Structure rc = null;
            if (null == modStruct) {
                if (null != origStruct) {
                    rc = origStruct;
                }
            } else {
                rc = modStruct;
            }
            return rc;
        }


        /**
         * Drops both the edit and the cached original, so the next getValue loads the original
         * again for the current root.
         */
        public void cleanUp() {
            super.cleanUp();
            modStruct = origStruct = null;
        }


        public Object getModifiedValue() {
            return modStruct;
        }


        /**
         * Discards only the edit. The cached original stays, so a later read needs no reload.
         */
        public void clear() {
            super.clear();
            modStruct = null;
        }


        /**
         * Looks first at the edit, then at the cached original, then loads fresh for the current
         * root and caches the result in origStruct. With no root set it returns null, and nothing
         * is loaded or cached.
         */
        public Object getValue() {
            Structure rc =  modStruct;
            if (null == rc) {
                rc = origStruct;
                if (null == rc) {
                    MOID theRoot = (MOID)root.getValue();

                    if (null != theRoot) {
                        StructureManagerMBean sm = (StructureManagerMBean) IMLookup.getSdhStructureManager(IMLookup.getNeMoid(theRoot));
                        origStruct = sm.getStructure(theRoot);
                        rc = origStruct;
                    }
                }
            }
            return rc;
        }


        public void setValue(Object data) {
            // The object itself is stored. TargetStructAtt changes the structure in place and
            // passes the same object back here, which marks it as the edit.
            this.modStruct = (Structure)data;
        }

    }   // StructureAtt


    /**
     * Attribute that returns a structure summary
     */
    private class StructSummaryAtt extends ModelAttribute {

        private ModelAttribute root;
        private TargetStructAtt target;


        public StructSummaryAtt(String name, String act, ModelAttribute root, TargetStructAtt target) {
            super(name, act, null);
            this.root = root;
            this.target = target;
        }


        /**
         * Joins the root's label and the target's label into one line, for example '<root label>
         * will be structured to AU-4 to cross connect'. Reading the target can itself rebuild and
         * store the option list.
         */
        public Object getValue() {
            StringBuffer rc = new StringBuffer();

            MOID _root = (MOID)root.getValue();
            rc.append(IMUtil.getInstance().getLabel(_root));
            rc.append(" will be structured to ");
            AxxEnum _target = (AxxEnum)target.getValue();
            rc.append(_target.getLabel());

            return rc.toString();
        }

    }   // StructSummaryAtt


    /**
     * Lists the cross connects that the current structure would affect. Reading it also writes
     * HasXc, so the flag reflects the structure at the time of the last read. NimSummaryAtt reuses
     * structAtt.
     */
    private class XcSummaryAtt extends ModelAttribute {

        protected StructureAtt structAtt;


        public XcSummaryAtt(String name, String act, StructureAtt structAtt) {
            super(name, act, null);
            this.structAtt = structAtt;
        }


        public Object getValue() {

            AxxIterator rc = null;
            Structure s = (Structure)structAtt.getValue();
            MOID root = s.getOriginatingMoid();
            MOID ne = IMLookup.getNeMoid(root);
            StructureManagerMBean sm = (StructureManagerMBean) IMLookup.getSdhStructureManager(ne);

            // The manager's iterator is drained in batches of up to 10 into a list and then
            // wrapped again. The caller gets a fresh iterator, and the flag is true as soon as any
            // element is seen.
            rc = sm.getAffectedXCs(root, s);

            // to set model attribute
            boolean hasXc = false;
            List l = new ArrayList();
            while (rc.hasNext()) {
                Object[] oa = rc.next_n(10);
                for (int i = 0; i < oa.length; i++) {
                    hasXc = true;
                    l.add(oa[i]);
                }
            }

            rc = new AxxIteratorWrapper(l);
            // An empty result writes false, which lets the state check complete without removal.
            getModel().set(SdhStructuringEngine.ATT_HAS_XC, new Boolean(hasXc));

            return rc;
        }

    }   // XcSummaryAtt


    /**
     * Same pattern as XcSummaryAtt but for NIMs, writing HasNims. It passes an extra true argument
     * to set, which the XC version does not.
     */
    private class NimSummaryAtt extends XcSummaryAtt {


        public NimSummaryAtt(String name, String act, StructureAtt structAtt) {
            super(name, act, structAtt);
        }


        public Object getValue() {
            AxxIterator rc = null;

            Structure s = (Structure)structAtt.getValue();
            MOID root = s.getOriginatingMoid();
            MOID ne = IMLookup.getNeMoid(root);
            StructureManagerMBean sm = (StructureManagerMBean) IMLookup.getSdhStructureManager(ne);

            rc = sm.getAffectedNIMs(root, s);
            // to set model attribute
            boolean hasNims = false;
            List l = new ArrayList();
            while (rc.hasNext()) {
                Object[] oa = rc.next_n(10);
                for (int i = 0; i < oa.length; i++) {
                    hasNims = true;
                    l.add(oa[i]);
                }
            }

            rc = new AxxIteratorWrapper(l);
            getModel().set(SdhStructuringEngine.ATT_HAS_NIMS, new Boolean(hasNims), true);

            return rc;
        }

    }   // NimSummaryAtt


    private class MspPresentAtt extends ModelAttribute {

        private StructureAtt struct;
        /**
         * Caches the manager's answer after the first read that finds a structure. Until a
         * structure can be loaded, the flag stays null and is asked for again on each read.
         */
        private Boolean flag = null;


        public MspPresentAtt(String name, String ctx, StructureAtt struct) {
            super(name, ctx, null);
            this.struct = struct;
        }


        public Object getValue() {
            if (null == flag) {
                Structure structure = (Structure)struct.getValue();
                if (null != structure) {
                    MOID root = structure.getOriginatingMoid();
                    MOID ne = IMLookup.getNeMoid(root);
                    StructureManagerMBean sm = (StructureManagerMBean) IMLookup.getSdhStructureManager(ne);
                    flag = sm.getHasMspProtection(root);
                }
            }
            return flag;
        }

    }   // MspPresentAtt


    /**
     * Attribute for selection of structure destination
     */
    private class TargetStructAtt extends ModelAttribute {

        /**
         * Labels and descriptions for the target options. Each option's number is given where it
         * is added: custom 4, unstructured 1, TU-12 3, TU-3 2, AU-4 5, AU-4-4c 6, AU-4-16c 8,
         * AU-4-8c 9, AU-4-2c 10.
         */
        public static final String LABEL_CUSTOM                         = "Custom structure";
        public static final String DESCRIPTION_CUSTOM                   = "Custom structure.";
        public static final String LABEL_UNSTRUCTURED                   = "Unstructured";
        public static final String DESCRIPTION_UNSTRUCTURED             = "The point is completely without structure.";
        public static final String LABEL_AU4_16c                        = "AU-4-16c to cross connect";
        public static final String DESCRIPTION_AU4_16c                  = "Structure down to AU-4-16c";
        public static final String LABEL_AU4_8c                         = "AU-4-8c to cross connect";
        public static final String DESCRIPTION_AU4_8c                   = "Structure down to AU-4-8c.";
        public static final String LABEL_AU4_4c                         = "AU-4-4c to cross connect";
        public static final String DESCRIPTION_AU4_4c                   = "Structure down to AU-4-4c.";
        public static final String LABEL_AU4_2c                         = "AU-4-2c to cross connect";
        public static final String DESCRIPTION_AU4_2c                   = "Structure down to AU-4-2c.";
        public static final String LABEL_TU12x21                        = "TU-12 to cross connect";
        public static final String DESCRIPTION_TU12x21                  = "Structure down to TU-12.";
        public static final String LABEL_AU4                            = "AU-4 to cross connect";
        public static final String DESCRIPTION_AU4                      = "Structure down to AU-4.";
        public static final String LABEL_TU3                            = "TU-3 to cross connect";
        public static final String DESCRIPTION_TU3                      = "Structure down to TU-3.";

        /**
         * The structure attribute that a chosen target is applied to and that the options are
         * derived from.
         */
        private StructureAtt struct;

        public TargetStructAtt(String name, String ctx, StructureAtt struct) {
            super(name, ctx, null);
            this.struct = struct;
        }

        /**
         * A stored non-custom choice is returned as is. When nothing is stored or the stored value
         * is custom (4), the option list is rebuilt, so it follows the current structure and NE.
         */
        public Object getValue() {
            AxxEnum rc = (AxxEnum) super.getValue();

            if (null == rc || 4 == rc.value()) {
                Structure structure = (Structure)struct.getValue();
                // These defaults are used when no structure is loaded. In that case only the
                // custom option is added, because the option block below needs a structure too.
                boolean supportUnstructuring = true;
                boolean supportCiscoProperitaryVCLevels = true;
                boolean excludeAUG4_16C = false;
                if (null != structure) {
                    MOID root = structure.getOriginatingMoid();
                    MOID ne = IMLookup.getNeMoid(root);
                    // The NE's capabilities are read from suffixes of its class name.
                    supportUnstructuring = !ne.getClassname().endsWith("AXX155E");
                    supportCiscoProperitaryVCLevels = ne.getClassname().endsWith("AXXMETRO");
                    excludeAUG4_16C = ne.getClassname().endsWith("OMS1410");
                }


                // A new enum replaces any stored one. Custom is added first and TU-12 last, with
                // the level options between them.
                rc = new AxxEnum();
                AxxEnumConstraint constr = new InOrderAxxEnumConstraint();
                
                constr.addValue(4, LABEL_CUSTOM, DESCRIPTION_CUSTOM);

                Structure str = (Structure)struct.getValue();
                if (null != str) {
                    List children = str.getStructurePointList();
                    // Only the first point of the structure is inspected. If it has neither a
                    // CBKLM nor a DCBKLM, the values of its first child are used.
                    CommonAbstractStructurePoint sp = (CommonAbstractStructurePoint) (children.get(0));

                    CBKLM cb = sp.getCbklm();
                    DCBKLM dcb = sp.getDcbklm();
                    if (null == cb && null == dcb) {
                        CommonAbstractStructurePoint child = sp.getChildAt(0);
                        if (child != null) {
                            cb = child.getCbklm();
                            dcb = child.getDcbklm();
                        }
                    }

                    // Offer removing the whole structure where the NE supports it
                    if (supportUnstructuring) {
                        constr.addValue(1, LABEL_UNSTRUCTURED, DESCRIPTION_UNSTRUCTURED);
                    }

                    // CBKLM takes precedence when both are present. With neither, only custom,
                    // unstructured (where supported) and TU-12 are offered.
                    if (null != cb) {
                        appendConstraintsByCbklm(constr, cb);
                    } else if (null != dcb) {
                        appendConstraintsByDcbklm(constr, dcb, supportCiscoProperitaryVCLevels, excludeAUG4_16C);
                    }

                    // make sure that we can adjust the TU-12 level  
                    constr.addValue(3, LABEL_TU12x21, DESCRIPTION_TU12x21);
                }
                rc.setDynamicConstraint(constr);
                // Custom is stored as the default. On later rebuilds the stored value is already
                // 4, so setValue sees no change and does not reset the user's edits.
                rc.setValue(4);
                setValue(rc);
            }
            return rc;
        }


        // there might be absolutely no indication of what would be available in the dcbklm
        private void appendConstraintsByDcbklm(AxxEnumConstraint constr, DCBKLM dcb, boolean supportProperitaryVCLevels, boolean excludeAUG4_16C) {
        // Reads indices 1 to 4, so the array needs at least five entries. A zero at index 1 offers
        // AU-4-16c and AU-4-8c, index 2 offers AU-4-4c and AU-4-2c, index 3 offers AU-4, and index
        // 4 offers TU-3. The two flags filter these options. Example: zeros only at indices 2 and
        // 3, with proprietary levels off, add AU-4-4c and AU-4.
        byte[] bytes = dcb.byteValue();

            if (0 == bytes[1]) {
                if (!excludeAUG4_16C) {
                    constr.addValue(8, LABEL_AU4_16c, DESCRIPTION_AU4_16c);
                }
                if (supportProperitaryVCLevels) {
                    constr.addValue(9, LABEL_AU4_8c, DESCRIPTION_AU4_8c);
                }
            }
            if (0 == bytes[2]) {
                constr.addValue(6, LABEL_AU4_4c, DESCRIPTION_AU4_4c);
                if (supportProperitaryVCLevels) {
                    constr.addValue(10, LABEL_AU4_2c, DESCRIPTION_AU4_2c);
                }
            }
            if (0 == bytes[3]) {
                constr.addValue(5, LABEL_AU4, DESCRIPTION_AU4);
            }
            if (0 == bytes[4]) {
                constr.addValue(2, LABEL_TU3, DESCRIPTION_TU3);
            }

        }   // appendConstraintsByDcbklm(AxxEnumConstraint, DCBKLM)

        
        private void appendConstraintsByCbklm(AxxEnumConstraint constr, CBKLM cb) {
            // Reads indices 1 to 3. A zero at index 1 offers AU-4-4c, index 2 offers AU-4 and
            // index 3 offers TU-3, subject to the NE exclusions below.
            byte[] bytes = cb.byteValue();
            // no AU4_4c level on AXXCONNECT
            MOID m = (MOID)StructuringModel.this.getValue(SdhStructuringEngine.ATT_STRUCTURE_ROOT);
            MOID eqroot = IMLookup.getNeMoid(m);
            if (0 == bytes[1] && !eqroot.getClassname().equals("no.dravivio.im.AXXCONNECT.AXXCONNECT")) {
                constr.addValue(6, LABEL_AU4_4c, DESCRIPTION_AU4_4c);
            }
            // do not allow structuring down to the AU4 level on AXX155E_3_0
            if (0 == bytes[2] && !"AXX155E_3_0".equals(IMUtil.getInstance().getNeType(eqroot))) {
                constr.addValue(5, LABEL_AU4, DESCRIPTION_AU4);
            }
            if (0 == bytes[3]) {
                constr.addValue(2, LABEL_TU3, DESCRIPTION_TU3);
            }
        }   // appendConstraintsByCbklm(AxxEnumConstraint, CBKLM)


        /**
         * A non-custom choice is applied in place to the first point of the loaded structure, and
         * that object is stored back as the edit. With nothing loaded, only the enum is stored.
         * The stored value is newValue.clone(), not the caller's object.
         */
        public void setValue(Object value) {
            AxxEnum newValue = (AxxEnum)value;
            if (4 != newValue.value()) {
                // getStructure is used, so this never triggers a load from the manager.
                Structure _struct = struct.getStructure();
                if (_struct != null) {
                    CommonAbstractStructurePoint rootPt = (CommonAbstractStructurePoint) _struct.getStructurePointList().get(0);
                    rootPt.applyValue(newValue);
                    struct.setValue(_struct);
                }
            } else {
                Structure _struct = struct.getStructure();
                if (null != _struct) {
                    AxxEnum cur = (AxxEnum)super.getValue();
                    // The reset happens only on an actual change to custom (none on the first value),
                    // so re-selecting custom keeps the user's edits.
                    if (null != cur && cur.value() != newValue.value()) {
                        System.out.println("IN :\n" + _struct.toString());
                        _struct.reset();
                        System.out.println("OUT:\n" + _struct.toString());
                    }
                }
            }
            super.setValue(newValue.clone());
        }


    }   // TargetStructAtt


    /**
     * Holds the MOID chosen in the WELCOME step, and checks it before storing it.
     */
    private class StructureRootAtt extends ModelAttribute {

        public StructureRootAtt(String name, String act, Object val) {
            super(name, act, val);
        }


        public void setValue(Object data) {
            // Anything that is not a MOID, including null, raises IllegalArgumentException. The
            // MSP check runs before the store, so a MOID that fails the check is never kept.
            if (data instanceof MOID) {
                this.checkMsp((MOID)data);
                super.setValue(data);
            } else {
                throw new IllegalArgumentException("Argument must be " + MOID.class.getName());
            }
        }


        private void checkMsp(MOID obj) {

            // The MSP check is skipped for one NE type. For any other type, a root the manager
            // reports as MSP protection raises OperationException.
            String type = IMUtil.getInstance().getNeType(IMLookup.getNeMoid(obj));
            if (!"AXX155E_3_0".equals(type)) {
                StructureManagerMBean mgr = (StructureManagerMBean) IMLookup.getSdhStructureManager(IMLookup.getNeMoid(obj));
                Boolean flag = mgr.getHasMspProtection(obj);
                if (flag.booleanValue()) {
                    throw new OperationException("Port is used as MSP protection! Remove the MSP usage in" +
                            " the management tree and try again.", obj);
                }
            }

        }

    }   // StructureRootAtt


    /**
     * Returns a description of the custom structure if this has been selected.
     */
    private class DetailedStructSummaryAtt extends ModelAttribute {

        private TargetStructAtt target;
        private StructureAtt struct;


        public DetailedStructSummaryAtt(String name, String act, StructureAtt struct, TargetStructAtt target) {
            super(name, act, null);
            this.struct = struct;
            this.target = target;
        }


        /**
         * The structure tree is walked only for the custom target (4). The result is null rather
         * than empty when nothing was printed, for example with any other target or when no point
         * changed.
         */
        public Object getValue() {
            StringBuffer rc = new StringBuffer();
            AxxEnum _target = (AxxEnum)target.getValue();

            if (4 == _target.value()) {
                List children = ((Structure)struct.getValue()).getStructurePointList();
                this.print(rc, children, 0);
            }

            return (0 == rc.length()) ? null : rc.toString();
        }


        /**
         * Children are printed into their own buffer first. A point is written when it changed or
         * when any of its children was written, so unchanged subtrees are left out.
         */
        private void print(StringBuffer sb, List pts, int lvl) {

            Iterator iter = pts.iterator();
            while (iter.hasNext()) {
                CommonAbstractStructurePoint pt = (CommonAbstractStructurePoint) iter.next();
                List children = pt.getChildren();
                StringBuffer childrenBuf = new StringBuffer();
                if (!children.isEmpty()) {
                    print(childrenBuf, children, lvl + 1);
                }
                // A point is printed when its state is not 'u' or when something was printed for
                // its children. Example: an unchanged parent with one changed child prints the
                // parent with '(unchanged)', then the child one tab deeper.
                if (0 < childrenBuf.length() || 'u' != pt.getState()) {
                    AxxEnum struct = pt.getStructureValue();

                    padTabs(sb, lvl);
                    sb.append(pt.getDisplayHint());
                    if (null != struct) {
                        sb.append(": ");
                        if (pt.getState() == 'u') {
                            sb.append("(unchanged)");
                        } else {
                            sb.append(struct.getLabel());
                        }
                    }
                    sb.append(childrenBuf);
                }
            }
        }


        /**
         * Each entry starts on a new line indented one tab per level, so level 2 gives a newline
         * followed by two tabs.
         */
        private void padTabs(StringBuffer sb, int tabs) {
            char[] chs = new char[tabs];
            Arrays.fill(chs, '\t');
            sb.append("\n");
            sb.append(chs);
        }

    }   // DetailedStructSummaryAtt


    /**
     * Creates the attributes in dependency order. root and remove come first because the structure
     * attribute holds both. The structure comes next because the MSP, target and summary
     * attributes wrap it. Each attribute is bound to the activity named in its constructor.
     */
    protected void initAttributes() throws MBeanException {
        //Structure Root
        StructureRootAtt root = new StructureRootAtt(SdhStructuringEngine.ATT_STRUCTURE_ROOT, "WELCOME", null);
        add(root);

        // Remove xcs and nims
        ModelAttribute remove = new ModelAttribute(SdhStructuringEngine.ATT_REMOVE_CROSSCONNECTS_AND_NIMS, "SUMMARY", Boolean.FALSE);
        add(remove);

        // Existing structure
        StructureAtt struct = new StructureAtt(SdhStructuringEngine.ATT_STRUCTURE, SdhStructuringEngine.ACT_SHOW_EXISTING_STRUCTURE, root, remove);
        add(struct);

        // MSP pair constraint
        MspPresentAtt msp = new MspPresentAtt(SdhStructuringEngine.ATT_USED_IN_MSP, SdhStructuringEngine.ACT_SHOW_EXISTING_STRUCTURE, struct);
        add(msp);

        // Select target structure
        TargetStructAtt target = new TargetStructAtt(SdhStructuringEngine.ATT_STRUCTURE_TARGET, SdhStructuringEngine.ACT_SELECT_STRUCTURE, struct);
        add(target);


        // Summary
        StructSummaryAtt structSummary = new StructSummaryAtt(SdhStructuringEngine.ATT_SUMMARY_STRUCT, "SUMMARY", root, target);
        add(structSummary);
        DetailedStructSummaryAtt detailSummary = new DetailedStructSummaryAtt(SdhStructuringEngine.ATT_SUMMARY_DETAILED_STRUCT, 
                "SUMMARY", struct, target);
        add(detailSummary);
        XcSummaryAtt xcSummary = new XcSummaryAtt(SdhStructuringEngine.ATT_SUMMARY_XCS, "SUMMARY", struct);
        add(xcSummary);
        
        // If there are Xcs or NIMs the user has to enable to remove
        // these when structuring
        ModelAttribute hasXc = new ModelAttribute(SdhStructuringEngine.ATT_HAS_XC, "SUMMARY", Boolean.FALSE);
        add(hasXc);
        ModelAttribute hasNims = new ModelAttribute(SdhStructuringEngine.ATT_HAS_NIMS, "SUMMARY", Boolean.FALSE);
        add(hasNims);
        
        NimSummaryAtt nimSummary = new NimSummaryAtt(SdhStructuringEngine.ATT_SUMMARY_NIM, "SUMMARY", struct);
        add(nimSummary);

    }   // initAttributes

}   // StructuringModel
