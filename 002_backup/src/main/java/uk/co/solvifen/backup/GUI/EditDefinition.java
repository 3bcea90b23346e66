/*
 * Provides a Swing panel for editing one backup definition. The panel holds a lazily expanded
 * check tree of drives and, on Windows, virtual servers, a brick-level node and network hosts,
 * with schedule settings kept in a Scheduler. Saved selections live in the BackupDefinition's own
 * FileTreeNode tree. CheckNode wrappers are built from that tree and from the live file system as
 * branches expand, and changeSelectionStates copies the ticks back before saving. Option setters
 * and callbacks only update fields and change flags; updateDefinition copies them into the
 * definition, and savePressed then serialises it to a .bud file. changeDefinition swaps in a
 * loaded or new definition, building a new JTree and reattaching its listeners each time.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.BackupDefinitionException;
import uk.co.solvifen.backup.client.BackupFilter;
import uk.co.solvifen.backup.client.ClientEnvironment;
import uk.co.solvifen.backup.client.ClientEnvironmentException;
import uk.co.solvifen.backup.client.ExchangeBrickLevelManager;
import uk.co.solvifen.backup.client.FileTreeNode;
import uk.co.solvifen.backup.client.NetHood;
import uk.co.solvifen.backup.client.ServiceUtils;
import uk.co.solvifen.backup.client.VirtualBackupFileManager;
import uk.co.solvifen.backup.client.VirtualFileTreeNode;
import uk.co.solvifen.backup.client.VirtualServerDef;

/**
 * This class provides the class EditDefinition
 * to provide editing facilities for backup definitions
 */

public class EditDefinition
   implements TreeWillExpandListener,
      EditDefinitionChangedListener,
      ActiveChangedListener,
      ActionListener
{
   /**
    * Definition being edited; replaced by a placeholder named tmp whenever the panel shows no
    * definition.
    */
   private BackupDefinition _definition;
   /**
    * True once the definition was loaded from or saved to disk; saveAsPressed uses it to choose
    * whether the scheduler must be pointed at the renamed definition.
    */
   private boolean _backupDefined;
   private JFileChooser _fileChooser;
   private JTree _fileTree;
   private CheckNode [] _selection;
   private Vector _selections = new Vector();
   private JScrollPane _treeView;
   private Scheduler _scheduler;
   private File _backupDirectory;
   private BackupGUI _backup;
   private JPanel _editPanel;
   private JLabel _title;
   private JPopupMenu _popup;
   /**
    * Node under the last popup trigger, set by NodeSelectionListener and read by actionPerformed
    * when Properties is chosen.
    */
   private CheckNode _popupNode;
   private JMenuItem _propItem;
   private VirtualBackupFileManager virtualBackupFileManager =
         VirtualBackupFileManager.getInstance();
   private ExchangeBrickLevelManager exchangeBrickLevelManager =
         ExchangeBrickLevelManager.getInstance();
   private boolean _isEmpty;
   private boolean _isActive;
   private boolean _isChanged;
   /**
    * Set when ticks change; savePressed offers a size estimate only if this or _fileFilterChanged
    * is set, and clears both after writing.
    */
   private boolean _fileSelectionChanged;
   private boolean _sendConfirmation;
   private boolean _sendReceipt;
   private boolean _followLinks;
   private boolean _useVolumeShadow;
   /**
    * Receives editDefinitionChanged(true) on each tick toggle; starts as this object and is
    * replaced, not added to, by addEditDefinitionChangedListener.
    */
   private EditDefinitionChangedListener _listener = null;
   private ClientEnvironment _clientEnv;
   /**
    * Network neighbourhood helper; stays null off Windows or if creating it threw, which turns off
    * the mapped-drive check in NodeSelectionListener.
    */
   private NetHood _nh;
   private boolean _fileFilterChanged;

   public EditDefinition(BackupDefinition definition,
      File definitionDirectory, BackupGUI backup)
   {
      _clientEnv = backup.getEnvironment();
      // Any Throwable from building NetHood is printed and leaves _nh null; the panel still works
      // without it.
      if (ClientEnvironment.isWindows())
      {
         try
         {
            _nh = new NetHood(
                  new File(_clientEnv.getNetHoodLibrary()).
                  getAbsolutePath());
         }
         catch (Throwable t)
         {
            t.printStackTrace();
         }
      }

      _editPanel = new JPanel();
      // Defaults the change listener to this object, so toggles update _isChanged even before a
      // caller registers another listener.
      _listener = this;

      // A missing definitions directory ends the whole process with status 0 after the error is
      // shown.
      if (!definitionDirectory.isDirectory())
      {
         backup.displayError(
            "The directory for the back up definitions does not exist.");
         System.exit(0);
      }

      _definition = definition;
      _backupDirectory = definitionDirectory;
      _backup = backup;
      _isChanged = false;
      _fileSelectionChanged = false;
      _fileChooser = new JFileChooser(_backupDirectory);
      _scheduler = new Scheduler(_definition, backup);
      _scheduler.addEditDefinitionChangedListener(this);
      _scheduler.addActiveChangedListener(this);

      _editPanel.setLayout(new BorderLayout());
      _title = new JLabel();
      _title.setBackground(Color.blue);
      _title.setFont(new Font(_title.getFont().getName(), Font.BOLD,
         _title.getFont().getSize()));

      // A null definition gives an empty placeholder tree and the defaults used for new
      // definitions; otherwise the options are read from the definition.
      if (_definition != null)
      {
         _title.setText(" " + _definition.getName());
         _isActive = definition.isActive();
         _sendConfirmation = definition.getSendSuccessMail();
         _sendReceipt = definition.getSendReceipt();
         _followLinks = definition.getFollowLinks();
         _useVolumeShadow = definition.getUseVolumeShadow();
         _backupDefined = true;
         _isEmpty = false;
         createTree();
      }
      else
      {
         _backupDefined = false;
         _isActive = true;
         _sendConfirmation = true;
         _sendReceipt = false;
         _followLinks = false;
         _useVolumeShadow = _clientEnv.getUseVolumeShadowForNewDefinitions();
         _title.setText("");
         _isEmpty = true;
         createEmptyTree();
      }

      _fileTree.addTreeWillExpandListener(this);
      _fileTree.setCellRenderer(new CheckRenderer());
      // With no selection model, rows cannot be selected; ticking is done entirely by
      // NodeSelectionListener toggling CheckNode state.
      _fileTree.setSelectionModel(null);
      _fileTree.setExpandsSelectedPaths(true);
      _fileTree.putClientProperty("JTree.lineStyle", "Angled");
      _fileTree.addMouseListener(new NodeSelectionListener(this, _fileTree));
      _treeView = new JScrollPane();
      _treeView.setViewportView(_fileTree);
      _fileTree.setShowsRootHandles(true);
      // Row 0 is the root; expanding it before hiding it keeps its children visible as the
      // top-level rows.
      _fileTree.expandRow(0);
      _fileTree.setRootVisible(false);
      _editPanel.add(_title, BorderLayout.NORTH);
      _editPanel.add(_treeView, BorderLayout.CENTER);
      _popup = new JPopupMenu();
      _propItem = new JMenuItem("Properties");
      _propItem.addActionListener(this);
      _popup.add(_propItem);
      _editPanel.setVisible(true);
   }

   /**
    * Fills a node on its first expansion. It first makes one CheckNode per child already stored in
    * the definition's FileTreeNode tree, deriving its flags from the parent, then adds live
    * entries from createAdditionalFiles; the combined list is sorted before being attached.
    */
   private void createNodes(CheckNode checkNode)
   {
      Vector vector = new Vector();
      FileTreeNode parent = (FileTreeNode) checkNode.getUserObject();
      // An exclusion anywhere above wins over a selection above, so primarySelectionAncestor is
      // forced false under an excluded ancestor.
      boolean primaryExclusionAncestor =
         checkNode.hasPrimaryExclusionAncestor();
      boolean primarySelectionAncestor =
         (!primaryExclusionAncestor) && checkNode.hasPrimarySelectionAncestor();
      FileTreeNode[] children = parent.getChildren();

      for (int i = 0; i < children.length; i++)
      {
         File c = children[i].getFile();
         // A stored exclusion only takes effect when the parent itself is ticked; under an
         // unticked parent it is ignored.
         boolean excludedAncestor = (primaryExclusionAncestor
            || (children[i].isExcluded() && checkNode.isSelected()));

         boolean parentIsLegacyExchangeData =
            children[i].getParent() != null
            && children[i].getParent().getName().equals(
               exchangeBrickLevelManager.getRef());

         // A child counts as a primary exclusion only if no ancestor already excludes it, so
         // nested exclusions collapse to the topmost one.
         boolean primaryExclusion =
            (!primaryExclusionAncestor) && children[i].isExcluded()
            && checkNode.isSelected();
         // A stored selection only counts as primary when nothing above is selected or excluded
         // and the parent is ticked.
         boolean primarySelection =
            (!excludedAncestor) && (!primarySelectionAncestor)
            && children[i].isSelected() && checkNode.isSelected();
         // Children can be ticked only under a ticked, non-excluded parent. Even then they must be
         // selected themselves, inherit a selection, be directories, or sit under the brick-level
         // node, the network root or a virtual server.
         boolean canSelect =
            (!excludedAncestor) && checkNode.isSelected()
            && (primarySelection || primarySelectionAncestor || c.isDirectory()
            || parentIsLegacyExchangeData
            || parent.getFile().equals(new File("\\\\"))
            || virtualBackupFileManager.hasServer(parent.getPath()));
         // Direct children of the network root and of a virtual server root are not backupable, so
         // their own children cannot be ticked either.
         boolean isBackupable = (!parent.getName().equals("\\\\"))
            && (!virtualBackupFileManager.hasServer(parent.getName()));
         boolean canSelectChild = (!primaryExclusionAncestor) && isBackupable;
         CheckNode newNode =
            new CheckNode(children[i], true, canSelect, primarySelection,
               primaryExclusion, canSelectChild, isBackupable);

         // An empty CheckNode placeholder gives the row an expand handle; treeWillExpand replaces
         // it with real children on first expansion.
         if ((!children[i].isLeaf())
            || (c.isDirectory()) || parent.getFile().equals(
               new File("\\\\"))
            || parentIsLegacyExchangeData
            || virtualBackupFileManager.hasServer(parent.getPath()))
         {
            newNode.add(new CheckNode());
         }

         vector.add(newNode);
      }

      // Live entries whose name is already in the vector are skipped there, so stored nodes keep
      // their derived flags.
      Vector additional = createAdditionalFiles(checkNode, vector);
      CheckNode[] array = (CheckNode [])
         additional.toArray(new CheckNode[additional.size()]);
      Arrays.sort(array);

      for (int i = 0; i < array.length; i++)
      {
         checkNode.add(array[i]);
      }
   }

   /**
    * Adds top-level entries the stored tree lacks: every file-system root and, on Windows, each
    * virtual server, the brick-level node and the network root. Each gets a placeholder child so
    * it can be expanded.
    */
   private void createAdditionalDrives(Vector vector)
   {
      File [] roots = File.listRoots();

      for (int i = 0; i < roots.length; i++)
      {
         if (!vector.contains(new CheckNode(roots[i])))
         {
            FileTreeNode fn = new FileTreeNode(roots[i].getPath(),
               _definition.getTree(), false);
            CheckNode cn = new CheckNode(fn);
            cn.add(new CheckNode());
            vector.add(cn);
         }
      }

      if (ClientEnvironment.isWindows())
      {
         Iterator it = this.virtualBackupFileManager.
            getVirtualServerDefs().values().iterator();

         while (it.hasNext())
         {
            VirtualServerDef vs = (VirtualServerDef) it.next();

            if (!vector.contains(new CheckNode(new File(vs.getRef()))))
            {
               FileTreeNode fn = new FileTreeNode(vs.getRef(),
                  _definition.getTree(), false);
               fn.setVirtual(true);
               CheckNode cn = new CheckNode(fn);
               cn.add(new CheckNode());
               // A virtual server root cannot be ticked itself.
               cn.setCanSelect(false);
               vector.add(cn);
            }
         }

         if (!vector.contains(
            new CheckNode(new File(this.exchangeBrickLevelManager.getRef()))))
         {
            FileTreeNode fn = new FileTreeNode(exchangeBrickLevelManager.getRef(),
               _definition.getTree(), false);
            fn.setVirtual(true);
            CheckNode cn = new CheckNode(fn);
            cn.add(new CheckNode());
            // Unlike the virtual server and network roots, the brick-level root stays tickable.
            cn.setCanSelect(true);
            vector.add(cn);
         }

         File net = new File("\\\\");

         if (!vector.contains(new CheckNode(net)))
         {
            FileTreeNode fn = new FileTreeNode(
               net.getPath(), _definition.getTree(), false);
            CheckNode cn = new CheckNode(fn);
            cn.setCanSelect(false);
            cn.add(new CheckNode());
            vector.add(cn);
         }
      }
   }

   /**
    * Replaces the single change listener rather than adding one, and registers it with the
    * scheduler too.
    */
   public void addEditDefinitionChangedListener(EditDefinitionChangedListener l)
   {
      _listener = l;
      _scheduler.addEditDefinitionChangedListener(l);
   }

   /**
    * Returns vector with the live children of checkNode appended. The first matching case picks
    * the source: a virtual server root lists its servers, a path inside a server lists its files,
    * and the brick-level root lists users. A user lists folders, a real directory lists the disk,
    * the network root lists hosts and a host lists its shares.
    */
   private Vector createAdditionalFiles(CheckNode checkNode, Vector vector)
   {
      FileTreeNode parent = (FileTreeNode) checkNode.getUserObject();
      File p = parent.getFile();
      File [] files = new File[0];

      // IO failures in these branches are printed and leave files empty, so the node expands with
      // only its stored children.
      if (virtualBackupFileManager.hasServer(p.getPath()))
      {
         try
         {
            String [] st = getVirtualServers(p.getPath());
            files = new File[st.length];

            for (int j = 0; j < st.length; j++)
            {
               files[j] = new File(st[j]);
            }
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      else if (p.getParent() != null &&
         virtualBackupFileManager.hasServer(p.getParent()))
      {
         String [] st = getVirtualServersFiles(p.getParent(), p.getName());
         files = new File[st.length];

         for (int j = 0; j < st.length; j++)
         {
            files[j] = new File(st[j]);
         }
      }
      else if (p.getName() != null &&
         p.getName().equals(exchangeBrickLevelManager.getRef()))
      {
         try
         {
            String [] st = getExchangeUsers();
            files = new File[st.length];

            for (int j = 0; j < st.length; j++)
            {
               files[j] = new File(st[j]);
            }
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      else if (p.getParent() != null &&
         p.getParent().equals(exchangeBrickLevelManager.getRef()))
      {
         try
         {
            String userName = p.getPath();
            // Strips the reference name plus one separator; with a four-character reference and a
            // one-character separator the user name starts at index 5.
            userName =
               userName.substring(exchangeBrickLevelManager.getRef().
                  length() + File.separator.length());

            String [] st = getExchangeUserFolders(userName);
            files = new File[st.length];

            for (int j = 0; j < st.length; j++)
            {
               files[j] = new File(st[j]);
            }
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      else if (p.isDirectory())
      {
         files = p.listFiles();
      }
      else if (p.equals(new File("\\\\")))
      {
         try
         {
            String [] st = _nh.getHosts();
            files = new File[st.length];

            for (int j = 0; j < st.length; j++)
            {
               files[j] = new File(st[j]);
            }
         }
         catch (Throwable t)
         {
            t.printStackTrace();
         }
      }
      else if (p.getParent() != null &&
         p.getParent().equals("\\\\"))
      {
         try
         {
            String [] st = _nh.getShares(p.toString());
            files = new File[st.length];

            for (int j = 0; j < st.length; j++)
            {
               files[j] = new File(st[j]);
            }
         }
         catch (Throwable t)
         {
            t.printStackTrace();
         }
      }

      // listFiles gives null for a directory it cannot read, and getVirtualServersFiles gives null
      // after an IO error; either way only the stored children remain.
      if (files == null)
      {
         return vector;
      }

      // New live entries carry no selection of their own, so they can be ticked only when an
      // ancestor is a primary selection.
      boolean excludedAncestor = checkNode.hasPrimaryExclusionAncestor();
      boolean primarySelectionAncestor =
         (!excludedAncestor) && checkNode.hasPrimarySelectionAncestor();

      for (int i = 0; i < files.length; i++)
      {
         boolean newNode = !vector.contains(new CheckNode(
            files[i].getName()));

         if (newNode)
         {
            FileTreeNode fn = new FileTreeNode(
               files[i].getName(), parent, false);

            // Entries inside a virtual server are marked virtual, and anything under the
            // brick-level reference is marked brick level.
            if (virtualBackupFileManager.inVirtualServer(p.getPath()))
            {
               fn.setVirtual(true);
            }

            if (p.getPath().startsWith(exchangeBrickLevelManager.getRef()))
            {
               fn.setBrickLevel(true);
            }

            boolean canSelect = primarySelectionAncestor;
            boolean isBackupable = (!p.equals(new File("\\\\")))
               && (!virtualBackupFileManager.hasServer(p.getPath()));
            boolean canSelectChild = (!excludedAncestor) && isBackupable;
            CheckNode cn =
               new CheckNode(fn, true, canSelect, false, false, canSelectChild,
                  isBackupable);

            // Same placeholder rule as createNodes: directories, hosts, virtual server entries and
            // brick-level users get an expand handle.
            if ((files[i].isDirectory()) || p.equals(new File("\\\\"))
               || virtualBackupFileManager.hasServer(p.getPath())
               || exchangeBrickLevelManager.getRef().equals(p.getName()))
            {
               cn.add(new CheckNode());
            }

            vector.add(cn);
         }
      }

      return vector;
   }

   /**
    * Copies ticks from the CheckNode tree back into the definition's FileTreeNodes, recursing only
    * through built branches. Only primary selections and exclusions are stored, because inherited
    * states follow from the ancestors.
    */
   public void changeSelectionStates(CheckNode cn)
   {
      CheckNode child = (CheckNode) cn.getFirstChild();

      // A first child with no user object is the placeholder of a never-expanded node; if that
      // node is unticked, every stored selection below it is cleared recursively.
      if (child != null && child.getUserObject() == null && !cn.isSelected())
      {
         // unexpanded directory
         FileTreeNode ftn = (FileTreeNode) cn.getUserObject();
         clearFTNSelection(ftn);
      }

      Enumeration children = cn.children();

      // A placeholder as first child stops the loop before it starts, so an unexpanded subtree
      // keeps whatever its FileTreeNodes already hold.
      while (children.hasMoreElements() && child.getUserObject() != null)
      {
         child = (CheckNode) children.nextElement();
         FileTreeNode ftn = (FileTreeNode) child.getUserObject();
         ftn.setSelected(child.isPrimarySelection());
         ftn.setExcluded(child.isPrimaryExclusion());

         if (!child.isLeaf())
         {
            changeSelectionStates(child);
         }
      }
   }

   /**
    * Clears the selected flag on ftn and all its descendants; exclusion flags are left as they
    * are.
    */
   private void clearFTNSelection(FileTreeNode ftn)
   {
      ftn.setSelected(false);
      FileTreeNode [] children = ftn.getChildren();

      for (int i = 0; i < children.length; i++)
      {
         clearFTNSelection(children[i]);
      }
   }

   /**
    * Swaps in a placeholder definition with an empty tree and resets the change flags; this JTree
    * gets no renderer or listeners.
    */
   public void displayEmptyTree()
   {
      createEmptyTree();
      _title.setText("");
      _treeView.setViewportView(_fileTree);
      _fileTree.expandRow(0);
      _fileTree.setRootVisible(false);
      _isEmpty = true;
      _isChanged = false;
      _fileSelectionChanged = false;
   }

   /**
    * Builds a JTree over a definition named tmp that has no children; the name exception is
    * ignored.
    */
   private void createEmptyTree()
   {
      try
      {
         _definition = new BackupDefinition("tmp");
      }
      catch (InvalidArgumentException iae)
      {
      }

      CheckNode root = new CheckNode(_definition.getTree());

      _fileTree = new JTree(root);
      _fileTree.setRowHeight(18);
   }

   /**
    * Creates a new definition with defaults: 365 retained copies, a daily backup on day 1, a
    * random start time and the environment's volume shadow setting. The exceptions from the
    * setters are ignored.
    */
   private void createNewTree(String name)
   {
      try
      {
         _definition = new BackupDefinition(name);
         _definition.setCatCount(365);
         _definition.setFrequency(BackupDefinition.DAILY);
         // Minute is a random multiple of 5 from 0 to 50.
         _definition.setMinute((int) (Math.random() * 11) * 5);
         _definition.setDayOfMonth(1);
         // Hour is drawn from -5 to 7 and negatives wrap by adding 24, so starts fall between
         // 19:00 and 07:50; for example -3 becomes 21.
         int hours = (int) (Math.random() * 13) - 5;
         hours = (hours >= 0) ? hours : hours + 24;
         _definition.setHour(hours);
         _definition.setUseVolumeShadow(
            _clientEnv.getUseVolumeShadowForNewDefinitions());
         _definition.setActive(true);
      }
      catch (InvalidArgumentException iae)
      {
      }
      catch (BackupDefinitionException e)
      {
      }

      CheckNode root = new CheckNode(_definition.getTree());
      _fileTree = new JTree(root);
      _fileTree.setRowHeight(18);
      // A new definition has no stored nodes, so all roots come straight from the file system,
      // sorted, each with a placeholder child.
      File[] roots = File.listRoots();
      Arrays.sort(roots);

      for (int i = 0; i < roots.length; i++)
      {
         FileTreeNode fn = new FileTreeNode(roots[i].getPath(),
            _definition.getTree(), false);
         CheckNode cn = new CheckNode(fn);
         cn.add(new CheckNode());
         root.add(cn);
      }

      if (ClientEnvironment.isWindows())
      {
         Iterator it =
            virtualBackupFileManager.getVirtualServerDefs().values().iterator();

         while (it.hasNext())
         {
            VirtualServerDef vs = (VirtualServerDef) it.next();
            FileTreeNode fn = new FileTreeNode(vs.getRef(),
               _definition.getTree(), false);
            fn.setVirtual(true);
            CheckNode cn = new CheckNode(fn);
            cn.add(new CheckNode());
            cn.setCanSelect(false);
            root.add(cn);
         }

         FileTreeNode fn =
            new FileTreeNode(exchangeBrickLevelManager.getRef(),
            _definition.getTree(), false);
         fn.setVirtual(true);
         CheckNode cn = new CheckNode(fn);
         cn.add(new CheckNode());
         cn.setCanSelect(true);
         root.add(cn);
         fn = new FileTreeNode("\\\\", _definition.getTree(), false);
         cn = new CheckNode(fn);
         cn.add(new CheckNode());
         cn.setCanSelect(false);
         root.add(cn);
      }
   }

   public String [] getExchangeUsers() throws IOException
   {
      return exchangeBrickLevelManager.getUsers();
   }

   public String [] getExchangeUserFolders(String userName)throws IOException
   {
      return exchangeBrickLevelManager.getUserFolders(userName);
   }

   /**
    * Returns one path per server name, joined with the platform separator; for example server vs
    * with entry a gives vs\a on Windows.
    */
   public String [] getVirtualServers(String serverName) throws IOException
   {
      Collection c = virtualBackupFileManager.getVirtualServerDef(
         serverName).getServerNames();

      Iterator i = c.iterator();
      String [] vs = new String[c.size()];
      int j = 0;

      while (i.hasNext())
      {
         VirtualFileTreeNode v = (VirtualFileTreeNode) i.next();
         vs[j] = serverName + File.separator + v.getName();
         j++;
      }

      return vs;
   }

   /**
    * Shows the error and returns null if listing fails; createAdditionalFiles treats null as no
    * extra entries.
    */
   public String [] getVirtualServersFiles(String serverName, String fullName)
   {
      VirtualServerDef def =
         virtualBackupFileManager.getVirtualServerDef(serverName);

      try
      {
         return def.getNodes(fullName).getAllChildrenNames();
      }
      catch (IOException e)
      {
         _backup.displayError(e.getMessage());
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Copies the option fields and the scheduler's values into the definition, then writes the
    * tree's ticks into it; runs before every save or rename.
    */
   private void updateDefinition() throws Exception
   {
      _definition.setSendSuccessMail(_sendConfirmation);
      _definition.setSendReceipt(_sendReceipt);
      _definition.setFollowLinks(_followLinks);
      _definition.setUseVolumeShadow(_useVolumeShadow);
      _definition.setActive(_isActive);
      _definition.setFrequency(_scheduler.getFrequency());
      _definition.setCatCount(_scheduler.getCatCount());
      _definition.setMinute(_scheduler.getMinutes());
      _definition.setHour(_scheduler.getHours());
      // Days above 28 wrap by subtracting 28, so a day of 30 is stored as 2.
      _definition.setDayOfMonth(
         (_scheduler.getDayOfMonth() <= 28) ? _scheduler.getDayOfMonth() :
         _scheduler.getDayOfMonth() - 28);
      _definition.setDayOfWeek(_scheduler.getDayOfWeek());
      changeSelectionStates((CheckNode)_fileTree.getModel().getRoot());
   }

   /**
    * Returns true when the user cancels at the single-copy warning or at the size estimate; then
    * nothing is written and the change flags stay set. Otherwise it prunes the tree, serialises
    * the definition to its .bud file in the definitions directory, clears the flags and may offer
    * to configure service permissions.
    */
   public boolean savePressed() throws Exception
   {
      try
      {
         updateDefinition();
         boolean cancelled = false;

         if ((_scheduler.isBackupCycleChanged())
            && (_definition.getCatCount() == 1))
         {
            // JOptionPane returns 1 for No, so declining the single-copy warning cancels the save.
            cancelled = JOptionPane.showConfirmDialog(_backup.getFrame(),
               "You have chosen to retain just 1 copy of your data on our servers.\n" +
               "If you delete or overwrite data accidentally, you may not be adequately protected.\n" +
               _clientEnv.getBrand() +
               " recommends that you set the 'Backup Cycle' to keep more than 1 copy.\n\n" +
               "Are you sure you wish to retain just 1 copy of your data?",
               "Backup Cycle Warning", JOptionPane.YES_NO_OPTION) == 1;
         }

         // The size estimate runs only if both the client environment and the definition ask for
         // it and the ticks or filters changed since the last save.
         if ((!cancelled)
            && (_clientEnv.getEstimateBackupSizeOnSave())
            && (_definition.getEstimateOnSave())
            && (_fileSelectionChanged || _fileFilterChanged))
         {
            DefinitionSizeDialog dsd =
               new DefinitionSizeDialog(_clientEnv,
               _backup.getFrame(), _definition);
            dsd.show();
            cancelled = !dsd.getResult();
         }

         if (!cancelled)
         {
            _definition.getTree().prune();
            File definitionName = new File(_backupDirectory,
               _definition.getName() + ".bud");
            ObjectOutputStream out = new ObjectOutputStream(
               new BufferedOutputStream(new FileOutputStream(definitionName)));
            out.writeObject(_definition);
            out.close();
            _isChanged = false;
            _fileSelectionChanged = false;
            _fileFilterChanged = false;
            _clientEnv.getLog().
               logInfo("Backup: Backup definition saved: " +
                  _definition.getName());
            _title.setText(" " + _definition.getName());

            // The service prompt appears only for an active definition that has the network root
            // or the brick-level node among its top-level children, and only when the service runs
            // as the local system account.
            if ((_definition.isActive()) && (_clientEnv.getUseServiceUtils()))
            {
               if ((_definition.getTree().getChild("\\\\") != null)
                  || (_definition.getTree().
                     getChild(exchangeBrickLevelManager.getRef()) != null))
               {
                  if (ServiceUtils.usesLocalSystem())
                  {
                     String message;
                     String [] options = new String[2];
                     options[0] = "Continue";
                     options[1] = "Cancel";

                     if (_definition.getTree().
                        getChild(exchangeBrickLevelManager.getRef()) != null)
                     {
                        message =
                           "This backup definition contains Exchange mailboxes.\n" +
                           "To carry out automatic backups of these files, you must\n" +
                           "ensure that the correct permissions for accessing Exchange are setup\n"
                           +
                           "in the services area.\n\n" +
                           "To do this now, click \"continue\" below.";
                     }
                     else
                     {
                        message =
                           "This backup definition contains files selected through the network\n"
                           +
                           "neighbourhood. To carry out automatic backups of these files, you must\n"
                           +
                           "ensure that the correct permissions for accessing the network are setup\n"
                           +
                           "in the services area.\n\n" +
                           "To do this now, click \"continue\" below.";
                     }

                     JOptionPane pane =
                        new JOptionPane(message, JOptionPane.QUESTION_MESSAGE,
                           JOptionPane.DEFAULT_OPTION,
                           null, options, options[0]);

                     JDialog dialog = pane.createDialog(_backup.getFrame(),
                        "Configure Backup Service");
                     dialog.setVisible(true);

                     // The value is compared by identity with the option string; closing the
                     // dialog gives another value and skips the service dialog.
                     if (pane.getValue() == options[0])
                     {
                        ServiceOptionsDialog sod =
                           new ServiceOptionsDialog(_clientEnv,
                           _backup.getFrame(), true);
                        sod.setVisible(true);
                     }
                  }
               }
            }
         }

         return cancelled;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         // Exceptions are printed and rethrown unchanged to the caller.
         throw e;
      }
   }

   /**
    * Asks for a name until it is non-empty or the user cancels with null. Returns true when the
    * prompt is cancelled, the name is taken, or savePressed cancels.
    */
   public boolean saveAsPressed() throws Exception
   {
      String name = new String("");

      while ((name != null) && name.equals(""))
      {
         name = (String) JOptionPane.showInputDialog(_backup.getFrame(),
            "Please enter a name for this definition",
            "Enter Name", JOptionPane.QUESTION_MESSAGE,
            null, null, _definition.getName());
      }

      boolean cancelled = true;

      if (name != null)
      {
         String oldName = _definition.getName();
         // Names are trimmed and lowercased, so names differing only in case map to the same .bud
         // file.
         name = name.trim().toLowerCase();

         // For an unsaved definition the rename and update run without translation. For a saved
         // one, an invalid name becomes a message exception and the scheduler is pointed at the
         // renamed definition.
         if (!_backupDefined)
         {
            _definition.setName(name);
            updateDefinition();
         }
         else
         {
            try
            {
               _definition.setName(name);
               updateDefinition();
            }
            catch (uk.co.solvifen.backup.InvalidArgumentException iae)
            {
               throw new Exception("You can only name a file using " +
                  "alphanumeric characters, underscores, hyphens and spaces");
            }
            _scheduler.changeDefinition(_definition);
         }

         try
         {
            File definitionName = new File(_backupDirectory,
               _definition.getName() + ".bud");

            // An existing file puts the old name back and reports cancelled without saving.
            if (definitionName.exists())
            {
               _definition.setName(oldName);
               JOptionPane.showMessageDialog(_backup.getFrame(),
                  "A back up definition with that name already exists. Please note that the names are not case sensitive.",
                  "Error",
                  JOptionPane.WARNING_MESSAGE);
               cancelled = true;
            }
            else
            {
               cancelled = savePressed();
               // A successful save makes the definition count as defined; a cancelled save leaves
               // the flag as it was.
               _backupDefined = _backupDefined || !cancelled;
            }
         }
         catch (Exception e)
         {
            throw e;
         }
      }

      return cancelled;
   }

   /**
    * Unticks every CheckNode depth first, placeholders included, and enables each according to
    * canSelect. The FileTreeNodes change only later, through changeSelectionStates on save.
    */
   public void clearAll()
   {
      CheckNode root =
            (CheckNode) _fileTree.getModel().
            getRoot();

      Enumeration children = root.depthFirstEnumeration();

      while (children.hasMoreElements())
      {
         CheckNode node = (CheckNode) children.nextElement();
         node.clearSelection();
         node.setEnabled(node.canSelect());
      }

      _fileTree.update(_fileTree.getGraphics());
      _isChanged = true;
      _fileSelectionChanged = true;
   }

   /**
    * Builds the top level from the definition's stored children, adds missing roots through
    * createAdditionalDrives, then sorts and attaches them; deeper levels are created by
    * treeWillExpand.
    */
   private void createTree()
   {
      FileTreeNode root = _definition.getTree();
      CheckNode top = new CheckNode(root);
      _fileTree = new JTree(top);
      _fileTree.setRowHeight(18);
      FileTreeNode[] roots = _definition.getTree().getChildren();
      Vector vector = new Vector();

      for (int i = 0; i < roots.length; i++)
      {
         // Stored top-level nodes are tickable, with their stored selection as the primary
         // selection.
         CheckNode cn = new CheckNode(roots[i], true, true,
            roots[i].isSelected(), false, true, true);

         if (roots[i].getFile().isDirectory()
            || (!roots[i].isLeaf())
            || virtualBackupFileManager.hasServer(roots[i].getName())
            || roots[i].getName().equals(exchangeBrickLevelManager.getRef()))
         {
            cn.add(new CheckNode());
         }

         // The network root and virtual server roots become untickable unless they were stored as
         // selected.
         if ((!roots[i].isSelected()) && (roots[i].getName().equals("\\\\")
            || virtualBackupFileManager.hasServer(roots[i].getName())))
         {
            cn.setCanSelect(false);
         }

         vector.add(cn);
      }

      createAdditionalDrives(vector);

      CheckNode[] array = (CheckNode [])
         vector.toArray(new CheckNode[vector.size()]);
      Arrays.sort(array);

      for (int i = 0; i < array.length; i++)
      {
         top.add(array[i]);
      }
   }

   public void changeDefinition(BackupDefinition definition)
   {
      // Clearing first puts the tmp placeholder in _definition, which is overwritten just below.
      this.displayEmptyTree();
      _isChanged = false;
      _fileSelectionChanged = false;
      _definition = definition;
      _isEmpty = false;

      try
      {
         _scheduler.changeDefinition(definition);
         _title.setText(" " + _definition.getName());
         // The missing-files dialog may alter the definition; if it reports a change, the
         // selection counts as changed and the definition is saved at the end.
         MissingFilesDialog mfd =
            new MissingFilesDialog(_clientEnv, this._backup.getFrame(),
               definition);
         mfd.showDelayed();

         if (mfd.isChanged())
         {
            _isChanged = true;
            _fileSelectionChanged = true;
         }

         // createTree builds a fresh JTree, so the renderer, listeners and display settings must
         // be attached again as in the constructor.
         createTree();
         _backupDefined = true;
         _isActive = definition.isActive();
         _sendConfirmation = definition.getSendSuccessMail();
         _sendReceipt = definition.getSendReceipt();
         _followLinks = definition.getFollowLinks();
         _useVolumeShadow = definition.getUseVolumeShadow();
         _fileTree.addTreeWillExpandListener(this);
         _fileTree.setCellRenderer(new CheckRenderer());
         _fileTree.setSelectionModel(null);
         _fileTree.setExpandsSelectedPaths(true);
         _fileTree.putClientProperty("JTree.lineStyle", "Angled");
         _fileTree.addMouseListener(new NodeSelectionListener(this, _fileTree));
         _fileTree.setShowsRootHandles(true);
         _fileTree.expandRow(0);
         _fileTree.setRootVisible(false);
         _treeView.setViewportView(_fileTree);
         _treeView.setVisible(true);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         // Any failure while loading ends the process with status 1.
         System.exit(1);
      }

      if (_fileSelectionChanged)
      {
         try
         {
            // The flag is cleared before this automatic save, so the size estimate is skipped
            // unless filters changed.
            _fileSelectionChanged = false;
            savePressed();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
   }

   /**
    * Starts a new unsaved definition with random schedule defaults; it is marked changed and not
    * defined, so a later saveAsPressed takes the unsaved branch.
    */
   public void changeDefinition(String name)
   {
      _isChanged = true;
      _fileSelectionChanged = true;
      _isEmpty = false;

      try
      {
         _title.setText(" " + name);
         createNewTree(name);
         _backupDefined = false;
         _isActive = true;
         _sendConfirmation = true;
         _sendReceipt = false;
         _followLinks = false;
         _useVolumeShadow = _clientEnv.getUseVolumeShadowForNewDefinitions();
         _scheduler.changeDefinition(_definition);
         _fileTree.addTreeWillExpandListener(this);
         _fileTree.setCellRenderer(new CheckRenderer());
         _fileTree.setSelectionModel(null);
         _fileTree.setExpandsSelectedPaths(true);
         _fileTree.putClientProperty("JTree.lineStyle", "Angled");
         _fileTree.addMouseListener(new NodeSelectionListener(this, _fileTree));
         _fileTree.setShowsRootHandles(true);
         _fileTree.expandRow(0);
         _fileTree.setRootVisible(false);
         _treeView.setViewportView(_fileTree);
         _treeView.setVisible(true);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         System.exit(1);
      }
   }

   public void treeWillCollapse(TreeExpansionEvent e)
   {
   }

   /**
    * On a node's first expansion its placeholder is replaced by real children from createNodes;
    * later expansions return early, so built nodes and their ticks are not rebuilt.
    */
   public void treeWillExpand(TreeExpansionEvent e)
   {
      if (_fileTree.hasBeenExpanded(e.getPath()))
      {
         return;
      }

      CheckNode node =
         (CheckNode) e.getPath().getLastPathComponent();

      // The root has no parent and its children are built up front, so it is never rebuilt here.
      if (node.getParent() != null)
      {
         node.removeAllChildren();
         createNodes(node);
      }
   }

   public boolean backupDefined()
   {
      return _backupDefined;
   }

   /**
    * Checks only direct children and stops at the first selected one; a node with no children
    * gives false.
    */
   private boolean isChildSelected(FileTreeNode ftn)
   {
      FileTreeNode[] children = ftn.getChildren();
      int i = 0;
      boolean isSelected = false;

      while ((!isSelected) && (i < children.length))
      {
         isSelected = children[i].isSelected();
         i++;
      }

      return isSelected;
   }

   /**
    * Opens properties for the file behind the node last right-clicked; _popupNode is set just
    * before the menu is shown.
    */
   public void actionPerformed(ActionEvent event)
   {
      if (event.getSource() == _propItem)
      {
         PropertiesDialog pd =
            new PropertiesDialog(_clientEnv, _backup.getFrame(), _definition,
            ((FileTreeNode) _popupNode.getUserObject()).getFile());
         pd.show();
      }
   }

   /**
    * Finds the CheckNode for a file. It recurses up until the parent is null, which maps to the
    * root, then walks down one level per path element, matching children by File equality.
    * Expanding each parent fires treeWillExpand, so that level's children exist before the search,
    * and a level without a match gives null.
    */
   private CheckNode findTreeNode(File name)
   {
      if (name == null)
      {
         return (CheckNode) _fileTree.getModel().
            getRoot();
      }

      CheckNode parentNode = this.findTreeNode(name.getParentFile());

      if (parentNode == null)
      {
         return null;
      }

      _fileTree.expandPath(new TreePath(parentNode.getPath()));
      Enumeration enumeration = parentNode.children();

      while (enumeration.hasMoreElements())
      {
         CheckNode node = (CheckNode) enumeration.nextElement();

         if ((node != null) && (node.getUserObject() != null)
            && (node.getUserObject() instanceof FileTreeNode))
         {
            if (name.equals(((FileTreeNode) node.getUserObject()).getFile()))
            {
               return node;
            }
         }
      }

      return null;
   }

   /**
    * Mouse handler for the tree: a popup trigger shows Properties for tickable nodes, and a left
    * click toggles a node's backup tick, possibly redirected from a mapped drive to its network
    * path.
    */
   static class NodeSelectionListener
      extends MouseAdapter
   {

      JTree _fileTree;
      private int _mousePressRow;
      private final EditDefinition editDefinition;

      NodeSelectionListener(EditDefinition ed, JTree tree)
      {
         editDefinition = ed;
         // -1 stands for no row until a press is recorded.
         _mousePressRow = -1;
         _fileTree = tree;
      }

      public void mousePressed(MouseEvent event)
      {
         // The row under the press is kept and used on click, so the toggle applies to the row
         // where the button went down.
         _mousePressRow = _fileTree.getRowForLocation(
            event.getX(), event.getY());

         // Both press and release are checked because platforms signal the popup trigger on
         // different events.
         this.maybeShowPopup(event);
      }

      public void mouseReleased(MouseEvent event)
      {
         this.maybeShowPopup(event);
      }

      private void maybeShowPopup(MouseEvent event)
      {
         if (event.isPopupTrigger())
         {
            int x = event.getX();
            int y = event.getY();
            int row = _fileTree.getRowForLocation(x, y);
            TreePath path = _fileTree.getPathForRow(row);

            if (path != null)
            {
               editDefinition._popupNode =
                  (CheckNode) path.getLastPathComponent();

               if (editDefinition._popupNode.canSelect())
               {
                  event.consume();
                  editDefinition._popup.show(event.getComponent(), x, y);
               }
            }
         }
      }

      public void mouseClicked(MouseEvent event)
      {
         // Clicks without the left button are ignored.
         if ((event.getModifiers() & InputEvent.BUTTON1_MASK) ==
            0)
         {
            return;
         }

         int row = _mousePressRow;
         TreePath path = _fileTree.getPathForRow(row);

         if (path == null)
         {
            return;
         }

         CheckNode node = (CheckNode) path.getLastPathComponent();

         // Only an enabled node about to be ticked is checked for a mapped drive; unticking never
         // prompts, and without _nh the check is skipped.
         if ((editDefinition._nh != null) && node.isEnabled() &&
            !node.isSelected())
         {
            String mapped = null;

            try
            {
               // Any failure from getUniversalName leaves mapped null, which is treated as not
               // mapped.
               mapped = editDefinition._nh.getUniversalName(
                  ((FileTreeNode) node.getUserObject()).
                  getFile().toString());
            }
            catch (Throwable t)
            {
            }

            if (mapped != null)
            {
               int result =
                  JOptionPane.showConfirmDialog(editDefinition._backup.getFrame(),
                  "You have selected data from a mapped network drive to backup. We\n" +
                  "recommend that information held on the network be selected via the\n" +
                  "network neighbourhood.  We suggest that you click the \"Yes\" button below\n" +
                  "so that we can automatically assist with your required selection. This\n" +
                  "may take a few moments.\n\n" +
                  "Please ensure that you select any further folders or files that you\n" +
                  "require via the network neighbourhood.",
                  "Network Drive Detected", JOptionPane.YES_NO_OPTION);

               if (result == JOptionPane.YES_OPTION)
               {

                  File mappedFile = new File(mapped);
                  CheckNode mappedNode = editDefinition.findTreeNode(mappedFile);

                  if (mappedNode != null)
                  {
                     // Collapses the branch the click came from: element 0 is the hidden root and
                     // element 1 its top-level child.
                     if (node.getPath().length >= 2)
                     {
                        _fileTree.collapsePath(
                           new TreePath(
                           new TreeNode[]
                           {
                              node.getPath()[0], node.getPath()[1]
                           }));
                     }

                     _fileTree.scrollPathToVisible(new TreePath(
                        mappedNode.getPath()));

                     // If the network node is already ticked or disabled, node becomes null and
                     // nothing is toggled.
                     if (mappedNode.isEnabled() && !mappedNode.isSelected())
                     {
                        node = mappedNode;
                     }
                     else
                     {
                        node = null;
                     }
                  }
                  else
                  {
                     // When the network node cannot be found, the error is shown and the
                     // originally clicked node is toggled after all.
                     editDefinition._backup.displayError("universal name not found");
                  }
               }
            }
         }

         if ((node != null) && node.isEnabled())
         {
            // Toggles the tick, refreshes that row and marks the definition and the file selection
            // as changed; the definition's own tree is updated only when changeSelectionStates
            // runs.
            node.setBackupSelection(!node.isSelected());
            ((DefaultTreeModel) _fileTree.getModel()).nodeChanged(node);
            editDefinition._listener.editDefinitionChanged(true);
            editDefinition._isChanged = true;
            editDefinition._fileSelectionChanged = true;
            _fileTree.revalidate();
            _fileTree.repaint();
         }
      }
   }

   public BackupDefinition getDefinition()
   {
      return _definition;
   }

   public JPanel getPanel()
   {
      return _editPanel;
   }

   public Scheduler getSchedule()
   {
      return _scheduler;
   }

   public boolean getActive()
   {
      return _isActive;
   }

   public boolean isEmpty()
   {
      return _isEmpty;
   }

   /**
    * Also forwards the value to the scheduler so its display matches.
    */
   public void setActive(boolean active)
   {
      _isActive = active;
      _isChanged = true;
      _scheduler.setActive(active);
   }

   /**
    * This setter and the ones below only store the value and mark a change; it reaches the
    * definition when updateDefinition runs on save.
    */
   public void setSendConfirmation(boolean sendConfirmation)
   {
      _sendConfirmation = sendConfirmation;
      _isChanged = true;
   }

   public void setSendReceipt(boolean sendReceipt)
   {
      _sendReceipt = sendReceipt;
      _isChanged = true;
   }

   public void setFollowLinks(boolean followLinks)
   {
      _followLinks = followLinks;
      _isChanged = true;
   }

   public void setUseVolumeShadow(boolean useVolumeShadow)
   {
      _useVolumeShadow = useVolumeShadow;
      _isChanged = true;
   }

   public void editDefinitionChanged(boolean changed)
   {
      // Takes the passed value, so false clears a pending change.
      _isChanged = changed;
   }

   /**
    * Scheduler callback; updates only this object's copy and marks it changed.
    */
   public void activeChanged(boolean active)
   {
      _isActive = active;
      _isChanged = true;
   }

   public boolean isChanged()
   {
      return _isChanged;
   }

   /**
    * Shows every filter from the client environment plus the definition's own filters marked
    * active. On YES the full list is written to the client properties and only the active filters
    * go into the definition; a failed property write is printed and the definition is still
    * updated.
    */
   public void showFileFilters()
   {
      FileFilterDialog fd = new FileFilterDialog(_backup.getFrame());
      fd.setFilters(_clientEnv.getBackupFileFilters());
      BackupFilter[] filters = _definition.getFileFilters();

      for (int i = 0; i < filters.length; i++)
      {
         fd.addFilter(filters[i], true);
      }

      int result = fd.showDialog();

      if (result == JOptionPane.YES_OPTION)
      {
         _clientEnv.setBackupFileFilters(fd.getAllFiltersAsStrings());

         try
         {
            _clientEnv.writeProperties(null);
         }
         catch (ClientEnvironmentException cee)
         {
            cee.printStackTrace();
         }

         _definition.setFileFilters(fd.getActiveFilters());
         this._fileFilterChanged = true;
         _isChanged = true;
      }
   }
}
