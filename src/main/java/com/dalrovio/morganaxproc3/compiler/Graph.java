/*
 * Builds a dependency graph of step ports for cycle detection: each Node is identified by a
 * structural node name and a port name, and its connections list the source ports that feed it.
 * registerNode and registerConnection add nodes and edges, skipping duplicates. dump prints one
 * line per node with its sources. findCycles prunes the graph in place until only nodes still
 * waiting on a source remain, so dump must be called before it to see the full graph.
 */
package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.morganaxproc3.binding.PipeBinding;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Graph {

	public class NodeNames {
		
		private final String theNodeName;
		private final String thePortName;
		private final String theDisplayName;
		private final XProcEventSourcePosition thePosition;
		

		NodeNames (String nodeName, String portName, String displayName, XProcEventSourcePosition position) {
			theNodeName=nodeName;
			theDisplayName=displayName;
			thePortName=portName;
			thePosition=position;
		}
		
		public String toString () {
			// The display name is preferred when it is non-blank; otherwise the structural name is
			// shown. thePosition is dereferenced, so it must not be null when printing.
			if (theDisplayName!=null && theDisplayName.trim().length()!=0) {
				return theDisplayName+" - "+thePortName+" ("+thePosition.toString()+")";
			}
			else {
				return theNodeName+" - "+thePortName+" ("+thePosition.toString()+")";
			}
		}
		
		public String getNodeName () {
			if (theDisplayName!=null && theDisplayName.trim().length()!=0) {
				return theDisplayName;
			}
			else {
				return theNodeName;
			}
		}
		
		public String getPortName () {
			return thePortName;
		}
		
		/**
		 * Matches on the structural name only, never on the display name, and a null port matches
		 * only a null port. theNodeName is dereferenced, so it must not be null.
		 */
		public boolean equals (String nodeName, String portName) {
			if (!theNodeName.equals(nodeName)) {
				return false;
			}
			else {
				if (thePortName==null) {
					return portName==null?true:false;
				}
				else {
					return thePortName.equals(portName);
				}
			}		
		}
		
		public boolean equals (NodeNames names) {
			return equals(names.theNodeName,names.thePortName);
		}
	}

	

	public class Node {

		private final NodeNames theNames;
		private final List<NodeNames> connections=new ArrayList<NodeNames>();

		public Node(String nodeName, boolean isReadablePort,  String portName, boolean declaredIncoming, String displayName, XProcEventSourcePosition position) {
			theNames=new NodeNames(nodeName,portName, displayName, position);
		}

		public NodeNames getNodeNames () {
			return theNames;
		}
		
		public List<NodeNames> getConnections () {
			return connections;
		}

		
		boolean isEmpty () {
			return connections.size()==0;
		}
	}

	protected final List<Node> theNodes=new ArrayList<Node>();
	
	public Graph () {
	}

	public void registerNode(String structuralName, String portName, boolean declaredWriteable, boolean isImportNode, String displayName, StepSignature description, XProcEventSourcePosition position) {
		// The first registration of a structural name and port wins, including one created by
		// registerConnection, so a later call cannot change its display name or position.
		for (Node node:theNodes) {
			if (node.theNames.equals(structuralName,portName)) {
				return;
			}
		}
		
		theNodes.add(new Node(structuralName,isImportNode,portName, declaredWriteable, displayName, position));
	}

	public void startSubGraph () {}
	
	public void endSubGraph () {}
	
	
	/**
	 * An existing target node gains the source only if it has a structural name and is not already
	 * listed. An unknown target port is created, with this connection if it has a structural name.
	 */
	public void registerConnection(String structuralName, String displayName, String portName, PipeBinding pipeBinding, XProcEventSourcePosition position) {
		NodeNames names=new NodeNames(pipeBinding.getStructuralName(), pipeBinding.getPortName(), pipeBinding.getStepName(), position);
		for (Node node:theNodes) {
			if (node.theNames.equals(structuralName,portName)) {
				// A null structural name on the source adds no edge, so such a target may be left
				// with no connections and be pruned by findCycles.
				if (pipeBinding.getStructuralName()!=null && !isContained(node.connections,pipeBinding)) {
					node.connections.add(names);
				}
				return;
			}
		}
		Node node=new Node(structuralName, false, portName,false, displayName,position);
		if (pipeBinding.getStructuralName()!=null) {
			node.connections.add(new NodeNames(pipeBinding.getStructuralName(), pipeBinding.getPortName(), pipeBinding.getStepName(), position));
		}
		theNodes.add(node);
	}
	
	
	private boolean isContained(List<NodeNames> connections, PipeBinding pipeBinding) {
		for (NodeNames names:connections) {
			if (names.equals(pipeBinding.getStructuralName(),pipeBinding.getPortName())) {
				return true;
			}
		}
		return false;
	}

	public void dump (PrintStream stream) {
		if (stream==null) {
			return;
		}
		for (Node node:theNodes) {
			stream.print(node.theNames.toString());
			for (NodeNames pipes:node.connections) {
				stream.print(" "+pipes.toString());
			}
			stream.println();
		}
		
	}

	public List<Node> findCycles () {

		//remove all nodes without connections until only cycles are left
		boolean flag;
		do {
			flag=false;
			int i=0;
			// The scan restarts at index zero after each removal, because removing from theNodes
			// shifts indices and may have emptied an earlier node. Example: with A fed by B, B fed
			// by A, C fed by A and D unconnected, D is removed and A, B and C remain, C because it
			// depends on the cycle. A connection naming a source that has no node of its own is
			// never removed.
			while (i<theNodes.size()) {
				Node tail=theNodes.get(i);
				if (tail.isEmpty()) {
					for (Node node:theNodes) {
						remove(node.connections,tail.theNames);
					}
					theNodes.remove(tail);
					i=0;
					flag=true;
				}
				else {
					i++;
				}
			}
		}
		while (flag==true);
		
		return theNodes;
	}

	
	private void remove(List<NodeNames> connections, NodeNames tailNode) {
		int i=0;
		while (i<connections.size()) {
			NodeNames node=connections.get(i);
			// Matches by structural name and port. The index stays put after a removal, so every
			// duplicate entry is dropped.
			if (node.equals(tailNode)) {
				connections.remove(node);
			}
			else {
				i++;
			}
		}
	}

}
