package com.obmetra.WebCamViewerCommon.MiniTemplator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTML template engine. Variables are written ${name}; a block is enclosed in
 * <!-- $BeginBlock name --> ... <!-- $EndBlock name --> and may hold further blocks.
 * addBlock(name) adds one copy of the block, filled with the variables' values at that moment and
 * with the copies of its inner blocks added since; generateOutput() fills the whole template the
 * same way. Blocks that were never added are left out.
 */
public class MiniTemplator
{
	static final Pattern g_patternToken = Pattern.compile(
		"<!--\\s*\\$(BeginBlock|EndBlock)\\s+(\\w+)\\s*-->|\\$\\{(\\w+)\\}");

	static class Block
	{
		String _strName;
		List<Object> _listParts = new ArrayList<Object>();	// String text, Var, or an inner Block
		StringBuilder _sbAdded = new StringBuilder();		// copies added and not yet used by the outer block
		Block(String strName) { _strName = strName; }
	}

	static class Var
	{
		String _strName;
		Var(String strName) { _strName = strName; }
	}

	Block _blockMain = new Block(null);
	Map<String, Block> _mapBlocks = new HashMap<String, Block>();
	Map<String, String> _mapVars = new HashMap<String, String>();

	public static MiniTemplator buildFromStringContent(String strTemplate)
	{
		if (strTemplate == null)
			throw new IllegalArgumentException("no template");
		MiniTemplator t = new MiniTemplator();
		List<Block> stack = new ArrayList<Block>();
		Block cur = t._blockMain;
		Matcher m = g_patternToken.matcher(strTemplate);
		int iPos = 0;
		while (m.find()) {
			if (m.start() > iPos)
				cur._listParts.add(strTemplate.substring(iPos, m.start()));
			iPos = m.end();
			if (m.group(3) != null) {
				cur._listParts.add(new Var(m.group(3)));
			} else if ("BeginBlock".equals(m.group(1))) {
				Block b = new Block(m.group(2));
				cur._listParts.add(b);
				t._mapBlocks.put(b._strName, b);
				stack.add(cur);
				cur = b;
			} else {
				if (stack.isEmpty() || !m.group(2).equals(cur._strName))
					throw new IllegalArgumentException("unbalanced $EndBlock " + m.group(2));
				cur = stack.remove(stack.size() - 1);
			}
		}
		if (!stack.isEmpty())
			throw new IllegalArgumentException("missing $EndBlock " + cur._strName);
		cur._listParts.add(strTemplate.substring(iPos));
		return t;
	}

	public void setVariable(String strName, String strValue)
	{
		_mapVars.put(strName, strValue);
	}

	public void setVariable(String strName, int iValue)
	{
		setVariable(strName, Integer.toString(iValue));
	}

	public void addBlock(String strName)
	{
		Block b = _mapBlocks.get(strName);
		if (b == null)
			throw new IllegalArgumentException("no block " + strName);
		b._sbAdded.append(fill(b));
	}

	public String generateOutput()
	{
		return fill(_blockMain);
	}

	String fill(Block b)
	{
		StringBuilder sb = new StringBuilder();
		for (Object part : b._listParts) {
			if (part instanceof String) {
				sb.append((String)part);
			} else if (part instanceof Var) {
				String strValue = _mapVars.get(((Var)part)._strName);
				if (strValue != null)
					sb.append(strValue);
			} else {
				Block inner = (Block)part;
				sb.append(inner._sbAdded);
				inner._sbAdded.setLength(0);
			}
		}
		return sb.toString();
	}
}
