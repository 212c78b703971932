/*
 * Holds one set of search criteria, grouped as professional, personal and physical, kept as a row
 * of tb_offer_filter and exchanged as JSON under the serialized names. Related level, occupation,
 * career and language rows are foreign keys that become null when the referenced row is deleted.
 * The range setters and the experience setter normalise input on the way in, so a stored null
 * means the criterion is unset. clone and merge copy every field directly and bypass those
 * setters.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.ralmefen.app.entity.filter.EmployeesFilter;
import com.ralmefen.app.service.gson.annotation.Active;
import com.ralmefen.app.service.gson.annotation.Ignore;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "tb_offer_filter")
@Ignore @Active(id = false)
public class OfferFilterEntity extends Entity<OfferFilterEntity> {

    /* Group Professional */
	@Column(name = "fk_pro_level",
            onDelete = Column.ForeignKeyAction.SET_NULL,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    @SerializedName("nivel_pro")
    @Expose
	private SchoolLevel proLevel;

	@SerializedName("especialidad")
    @Expose
	@Column(name = "fk_occupation",
            onDelete = Column.ForeignKeyAction.SET_NULL,
            onUpdate = Column.ForeignKeyAction.CASCADE)
	private OccupationEntity occupation;

	@SerializedName("title")
    @Expose
	@Column(name = "fk_course",
            onDelete = Column.ForeignKeyAction.SET_NULL,
            onUpdate = Column.ForeignKeyAction.CASCADE)
	private Career career;

    @SerializedName("experience")
    @Expose
    @Column(name = "experience")
    private Integer experience;

    /* Group Personal */
	@SerializedName("is_woman")
    @Expose
	@Column(name = "sex")
	private Integer sex;

	@SerializedName("idiom")
    @Expose
	@Column(name = "fk_language",
            onDelete = Column.ForeignKeyAction.SET_NULL,
            onUpdate = Column.ForeignKeyAction.CASCADE)
	private Language language;

	@SerializedName("hijos")
    @Expose
	@Column(name = "children")
	private Integer children;

	@SerializedName("color_ojos")
    @Expose
	@Column(name = "eyes_color")
	private User.EyesColor eyesColor;

	@SerializedName("color_piel")
    @Expose
	@Column(name = "skin_color")
	private User.SkinColor skinColor;

	@SerializedName("estado_social")
    @Expose
	@Column(name = "marital_status")
	private User.MaritalStatus maritalStatus;

	@SerializedName("complexion")
    @Expose
	@Column(name = "physique")
	private User.Physique physique;

    /* Group Physical */
	@SerializedName("min_height")
    @Expose
	@Column(name  = "min_height")
	private Integer minHeight;

	@SerializedName("max_height")
    @Expose
	@Column(name  = "max_height")
	private Integer maxHeight;

	@SerializedName("min_age")
    @Expose
	@Column(name  = "min_age")
	private Integer minAge;

	@SerializedName("max_age")
    @Expose
	@Column(name  = "max_age")
	private Integer maxAge;

	public SchoolLevel getProLevel() {
		return proLevel;
	}

	public OccupationEntity getOccupation() {
		return occupation;
	}

	public Career getCource() {
		return career;
	}

	public Integer getSex() {
		return sex;
	}

	public Language getLanguage() {
		return language;
	}

	public Integer getChildren() {
		return children;
	}

	public User.EyesColor getEyesColor() {
		return eyesColor;
	}

	public User.SkinColor getSkinColor() {
		return skinColor;
	}

	public User.Physique getPhysique() {
		return physique;
	}

	public User.MaritalStatus getMaritalStatus() {
		return maritalStatus;
	}

	public Integer getMinHeight() {
		return minHeight;
	}

	public Integer getMaxHeight() {
		return maxHeight;
	}

	public Integer getMinAge() {
		return minAge;
	}

	public Integer getMaxAge() {
		return maxAge;
	}

	public void setMinHeight(Integer minHeight) {
		// Any value at or below EmployeesFilter.MIN_HEIGHT is stored as null, which leaves the
		// filter with no lower height bound; values above it are kept as given.
		this.minHeight = (minHeight <= EmployeesFilter.MIN_HEIGHT) ? null : minHeight;
	}

	public void setMaxHeight(Integer maxHeight) {
		// Mirrors the minimum: a value at or above EmployeesFilter.MAX_HEIGHT is stored as null,
		// so the top of the range sets no upper bound.
		this.maxHeight = (maxHeight >= EmployeesFilter.MAX_HEIGHT) ? null : maxHeight;
	}

	public void setMinAge(Integer minAge) {
		// Applies the same rule to age: at or below EmployeesFilter.MIN_AGE the minimum is cleared
		// to null.
		this.minAge = (minAge <= EmployeesFilter.MIN_AGE) ? null : minAge;
	}

	public void setMaxAge(Integer maxAge) {
		// At or above EmployeesFilter.MAX_AGE the maximum is cleared to null; values strictly
		// inside the range are stored unchanged.
		this.maxAge = (maxAge >= EmployeesFilter.MAX_AGE) ? null : maxAge;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public void setSkinColor(User.SkinColor skinColor) {
		this.skinColor = skinColor;
	}

	public void setEyesColor(User.EyesColor eyesColor) {
		this.eyesColor = eyesColor;
	}

	public void setPhysique(User.Physique physique) {
		this.physique = physique;
	}

	public void setMaritalStatus(User.MaritalStatus maritalStatus) {
		this.maritalStatus = maritalStatus;
	}

	public void setChildren(Integer children) {
		this.children = children;
	}

	public void setEduLevel(SchoolLevel eduLevel) {
		this.proLevel = eduLevel;
	}

	public void setOccupation(OccupationEntity occupation) {
		this.occupation = occupation;
	}

	public void setCareer(Career career) {
		this.career = career;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

    /**
     * An unset column and the stored -1 both come back as null, so a value written through
     * setExperience reads as null or as a number from 0 to 11.
     */
    public Integer getExperience() {
        // -1 is the value for no experience
        return ((experience == null) || (experience == -1)) ? null : experience;
    }

	public void setExperience(Integer experience) {
        // Clamps into the range -1 to 11 and maps null to -1; for example 15 is stored as 11, -4
        // as -1 and 5 as 5.
        if ((experience == null) || (experience < -1)) {
            experience = -1;
        } else if (experience > 11) {
            experience = 11;
        }

		this.experience = experience;
	}

    @Override
    public OfferFilterEntity clone() {
        // Builds a fresh instance and fills it through merge, which does not copy the id. The copy
        // shares the same level, occupation, career and language objects.
        OfferFilterEntity filter = new OfferFilterEntity();
        filter.merge(this);

        return filter;
    }

    @Override
    protected void merge(OfferFilterEntity newEntity) {
        // Copies each field by plain assignment, experience included, so values arrive as stored
        // without the setters' clamping or null rules; referenced entities are shared, not
        // duplicated.
        proLevel = newEntity.proLevel;
        occupation = newEntity.occupation;
        career = newEntity.career;

        sex = newEntity.sex;
        language = newEntity.language;
        children = newEntity.children;

        eyesColor = newEntity.eyesColor;
        skinColor = newEntity.skinColor;
        maritalStatus = newEntity.maritalStatus;
        physique = newEntity.physique;

        minHeight = newEntity.minHeight;
        maxHeight = newEntity.maxHeight;
        minAge = newEntity.minAge;
        maxAge = newEntity.maxAge;
        experience = newEntity.experience;
    }
}
