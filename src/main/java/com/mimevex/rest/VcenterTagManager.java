/*
 * Reads vCenter tag data through the tagging service stubs: categories, the tags in a category,
 * their names, and the objects attached to a tag. The constructor only stores the stub factory and
 * configuration. setup must then create the three service stubs. Each query method forwards one
 * call to a stub and returns its result unchanged.
 */
package com.mimevex.rest;

import com.vmware.cis.tagging.Category;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.Tag;
import com.vmware.cis.tagging.TagAssociation;
import com.vmware.cis.tagging.TagModel;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.std.DynamicID;

import java.util.List;

public class VcenterTagManager {
	private StubFactory stubfac=null;
	private StubConfiguration stubconfig=null;
	private Category categoryService;
	private Tag taggingService;
	private TagAssociation tagAssociation;
	public VcenterTagManager(StubFactory sf, StubConfiguration sc){
		stubfac=sf;
		stubconfig=sc;
	}
	/**
	 * Must run before any Get method, because those methods dereference the stub fields, which
	 * stay null until this runs.
	 */
	public void setup() throws Exception{
		categoryService = (Category)stubfac.createStub(Category.class, stubconfig);
		taggingService = (Tag)stubfac.createStub(Tag.class, stubconfig);
		tagAssociation = (TagAssociation)stubfac.createStub(TagAssociation.class, stubconfig);
	}
	public  List<String> GetAllCategories() throws Exception{
		List<String> categoriesid = categoryService.list();
		return categoriesid;
	}
	public String GetCategoryName(String categoryid) throws Exception{
		CategoryModel categorie = categoryService.get(categoryid);
		return categorie.getName();
	}
	public  List<String> GetTagsUnderCategory(String categoryid) throws Exception{
		List<String> tagsid = taggingService.listTagsForCategory(categoryid);
		return tagsid;
	}
	public String GetTagName(String Tagid) throws Exception{
		TagModel tag = taggingService.get(Tagid);
		return tag.getName();
	}
	/**
	 * Returns the IDs of the objects attached to the tag, each given as a type plus an identifier.
	 */
	public List<DynamicID> GetMORefUnderTags(String Tagid) throws Exception{
		List<DynamicID> attachableMoref = tagAssociation.listAttachedObjects(Tagid);
		return attachableMoref;
	}
}
